package com.valterix.waimai.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.shougou.kuaican.R;

/**
 * The "正在加载..." row of a paged list. It is laid over the bottom of the given view (the
 * activity's content by default) while the next page loads. The enable flag is kept for the
 * callers: they set it once the "no more data" toast has been shown.
 */
public class LoadingUtil {

	private Activity act;
	private View view;
	private View loadingView;
	private boolean showing = false;
	private boolean enable = false;
	private Handler handler = new Handler(Looper.getMainLooper());

	public LoadingUtil(Activity act) {
		this(act, act.findViewById(android.R.id.content));
	}

	public LoadingUtil(Activity act, View view) {
		this.act = act;
		this.view = view;
	}

	public void show() {
		FrameLayout content = (FrameLayout) act.findViewById(android.R.id.content);
		if (loadingView == null) {
			loadingView = act.getLayoutInflater().inflate(R.layout.sg_loading_more, content, false);
		}

		// Place the row at the bottom of the view, inside the content frame.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.LEFT);
		if (view != null && view != content && view.getWidth() > 0) {
			int[] viewLoc = new int[2];
			int[] contentLoc = new int[2];
			view.getLocationInWindow(viewLoc);
			content.getLocationInWindow(contentLoc);
			params.width = view.getWidth();
			params.leftMargin = viewLoc[0] - contentLoc[0];
			params.bottomMargin = contentLoc[1] + content.getHeight() - viewLoc[1] - view.getHeight();
		}

		if (loadingView.getParent() == null) {
			content.addView(loadingView, params);
		} else {
			loadingView.setLayoutParams(params);
		}
		loadingView.setVisibility(View.VISIBLE);
		loadingView.bringToFront();
		showing = true;
	}

	public void hide() {
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
		showing = false;
	}

	public boolean isShowing() {
		return showing;
	}

	/**
	 * Runs r on the main thread after the row has been shown.
	 */
	public void post(Runnable r) {
		handler.post(r);
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public boolean isEnable() {
		return enable;
	}
}
