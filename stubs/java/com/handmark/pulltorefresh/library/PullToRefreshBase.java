/*
 * Working replacement for the PullToRefresh library (com.handmark.pulltorefresh.library), in the
 * modified form the app calls: public setmState(State) and onRefreshing(boolean), the latter
 * showing the refreshing header and calling the refresh listener. Written from the callers.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical LinearLayout holding a header and the refreshable view. Pulling down past the
 * header height while the refreshable view is at its top starts a refresh.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
	}

	public static interface OnRefreshListener<V extends View> {
		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public static interface OnLastItemVisibleListener {
		public void onLastItemVisible();
	}

	private static final int HEADER_HEIGHT_DP = 60;

	private State mState = State.RESET;
	private T mRefreshableView;
	private LoadingLayout mHeader;
	private int mHeaderHeight;
	private OnRefreshListener<T> mOnRefreshListener;

	private int mTouchSlop;
	private float mDownX, mDownY;
	private boolean mBeingDragged;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		// The padding from the layout goes to the refreshable view only.
		setPadding(0, 0, 0, 0);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderHeight = (int) (HEADER_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);

		mHeader = new LoadingLayout(context);
		super.addView(mHeader, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

		mRefreshableView = createRefreshableView(context, attrs);
		// The view takes the layout's attributes; its own id and visibility are kept apart.
		mRefreshableView.setId(View.NO_ID);
		mRefreshableView.setVisibility(View.VISIBLE);
		super.addView(mRefreshableView, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		mHeader.showState(mState);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its top, so a pull down may start. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final LoadingLayout getLoadingLayoutProxy() {
		return mHeader;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final boolean isRefreshing() {
		return mState == State.REFRESHING;
	}

	public void setmState(State state) {
		mState = state;
		mHeader.showState(state);
	}

	/**
	 * Shows the refreshing header and calls the refresh listener. The header is shown at once
	 * whether or not doScroll is set.
	 */
	public void onRefreshing(boolean doScroll) {
		setmState(State.REFRESHING);
		setHeaderHeight(mHeaderHeight);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
	}

	/** Hides the header after a refresh. */
	public final void onRefreshComplete() {
		if (isRefreshing()) {
			setmState(State.RESET);
			setHeaderHeight(0);
		}
	}

	// XML children go into the refreshable view (a ScrollView's content).
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (mRefreshableView instanceof ViewGroup) {
			((ViewGroup) mRefreshableView).addView(child, index, params);
		} else {
			throw new UnsupportedOperationException("Refreshable View is not a ViewGroup so can't addView");
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (isRefreshing()) {
			return false;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfPulled(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mBeingDragged = false;
			break;
		}
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isRefreshing()) {
			return false;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Reached when no child took the touch (e.g. an empty list).
			mDownX = event.getX();
			mDownY = event.getY();
			mBeingDragged = false;
			return isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			if (!mBeingDragged) {
				startDragIfPulled(event);
			}
			if (mBeingDragged) {
				int pulled = Math.max(0, (int) (event.getY() - mDownY));
				setHeaderHeight(pulled);
				setmState(pulled >= mHeaderHeight ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mBeingDragged) {
				mBeingDragged = false;
				if (mState == State.RELEASE_TO_REFRESH) {
					onRefreshing(true);
				} else {
					setmState(State.RESET);
					setHeaderHeight(0);
				}
				return true;
			}
			return false;
		}
		return false;
	}

	private void startDragIfPulled(MotionEvent event) {
		float dy = event.getY() - mDownY;
		float dx = event.getX() - mDownX;
		if (dy > mTouchSlop && dy > Math.abs(dx) && isReadyForPull()) {
			mBeingDragged = true;
		}
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeader.getLayoutParams();
		lp.height = height;
		mHeader.setLayoutParams(lp);
	}

	/** The header: a state line and the last-updated label. */
	public static class LoadingLayout extends LinearLayout {

		private TextView mStateText;
		private TextView mLabelText;

		public LoadingLayout(Context context) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.CENTER);
			mStateText = new TextView(context);
			mStateText.setTextColor(Color.parseColor("#555555"));
			mStateText.setGravity(Gravity.CENTER);
			addView(mStateText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mLabelText = new TextView(context);
			mLabelText.setTextColor(Color.parseColor("#888888"));
			mLabelText.setGravity(Gravity.CENTER);
			mLabelText.setVisibility(View.GONE);
			addView(mLabelText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		public void setLastUpdatedLabel(CharSequence label) {
			mLabelText.setText(label);
			mLabelText.setVisibility(label == null || label.length() == 0 ? View.GONE : View.VISIBLE);
		}

		void showState(State state) {
			switch (state) {
			case RELEASE_TO_REFRESH:
				mStateText.setText("松开刷新");
				break;
			case REFRESHING:
				mStateText.setText("正在刷新...");
				break;
			default:
				mStateText.setText("下拉刷新");
				break;
			}
		}
	}
}
