/*
 * Working replacement for the modified PullToRefresh library's
 * PullToRefreshScrollViewSupportScrollChanged (see PullToRefreshBase): pull to refresh over a
 * ScrollView. The layout's children go into the ScrollView.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PullToRefreshScrollViewSupportScrollChanged extends
		PullToRefreshBase<PullToRefreshScrollViewSupportScrollChanged.SupportScrollChangedScrollView> {

	public PullToRefreshScrollViewSupportScrollChanged(Context context) {
		super(context);
	}

	public PullToRefreshScrollViewSupportScrollChanged(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected SupportScrollChangedScrollView createRefreshableView(Context context, AttributeSet attrs) {
		return new SupportScrollChangedScrollView(context, attrs);
	}

	@Override
	protected boolean isReadyForPull() {
		return getRefreshableView().getScrollY() == 0;
	}

	/** The refreshable ScrollView. No caller sets a scroll-change listener on it. */
	public static class SupportScrollChangedScrollView extends ScrollView {

		public SupportScrollChangedScrollView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
	}
}
