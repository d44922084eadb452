/*
 * Watches every touch move before the list handles it. Each time the finger travels more than the
 * touch slop from a reference point, it calls the hide listener (finger up) or the show listener
 * (finger down) and moves the reference point there. A long drag therefore fires again at each
 * step. Every event still reaches ListView unchanged.
 */
package com.valterix.waimai.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * 滑动时通知隐藏 / 显示其它控件的ListView：
 * 列表向上滑（手指上移）时通知隐藏，向回滑（手指下移）时通知显示
 */
public class SuportSlideListView extends ListView {

	private onHiddenListener mHiddenListener;
	private onShowListener mShowListener;
	private int mTouchSlop;
	private float mLastY;

	public SuportSlideListView(Context context) {
		super(context);
		init(context);
	}

	public SuportSlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SuportSlideListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setonHiddenListener(onHiddenListener listener) {
		mHiddenListener = listener;
	}

	public void setonShowListener(onShowListener listener) {
		mShowListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// dispatch sees every move, also those starting on a row's button
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mLastY;
			// With a 16 px slop, a move from 500 to 480 gives dy -20, so hide is called and the
			// reference becomes 480. A move back to 497 gives 17, so show is called.
			if (dy < -mTouchSlop) {
				// 列表向上滑
				mLastY = ev.getY();
				if (mHiddenListener != null) mHiddenListener.setHidden();
			} else if (dy > mTouchSlop) {
				// 列表滑回
				mLastY = ev.getY();
				if (mShowListener != null) mShowListener.setShow();
			}
			break;
		}
		// Always delegates, so scrolling and row clicks behave as in a plain ListView.
		return super.dispatchTouchEvent(ev);
	}

	public interface onHiddenListener {
		void setHidden();
	}

	public interface onShowListener {
		void setShow();
	}
}
