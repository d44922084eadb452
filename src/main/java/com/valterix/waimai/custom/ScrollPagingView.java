/*
 * Stacks each child as a full-size page and moves between pages by scrolling the group itself,
 * with page i shown when scrollY equals i times the height. onInterceptTouchEvent takes vertical
 * drags away from children. onTouchEvent then follows the finger within the page range and, on
 * release, picks a page from the fling velocity or from the nearest half. setCurrentPage animates
 * to that page. mCurrentPage already holds the target while the animation runs; the listener hears
 * of a settled page only after an uncanceled animation ends.
 */
package com.valterix.waimai.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * 竖向分页控件：每个子控件占满整页，上下拖动或快速滑动翻页
 */
public class ScrollPagingView extends ViewGroup {

	/**
	 * Milliseconds for every page change, including a snap back to the same page.
	 */
	private static final int PAGE_DURATION = 500;

	private ValueAnimator mAnimator;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mMinFling;

	/** 当前页（滚动中为目标页） */
	private int mCurrentPage;
	/** 上次通知停下的页 */
	private int mNotifiedPage;
	private boolean isInitFinished;

	private float mDownY, mLastY, mDownX;
	private boolean isDragging;

	private OnScrollDonwOrUpListener mListener;

	public ScrollPagingView(Context context) {
		super(context);
		init(context);
	}

	public ScrollPagingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScrollPagingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();
		// Four times the system minimum, so only decided flicks turn the page; slower releases
		// snap to the nearest page.
		mMinFling = config.getScaledMinimumFlingVelocity() * 4;
	}

	public void setOnScrollDonwOrUpListener(OnScrollDonwOrUpListener listener) {
		mListener = listener;
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	/** 滚动到指定页 */
	public void setCurrentPage(int page) {
		// With no children the bound is -1, and the max then pins the page to 0.
		page = Math.max(0, Math.min(page, getChildCount() - 1));
		mCurrentPage = page;
		stopAnim();
		// Starts from the current scroll, so a release continues from where the finger left off.
		// Before layout the height is 0, so the target is 0.
		mAnimator = ValueAnimator.ofInt(getScrollY(), page * getHeight());
		mAnimator.setDuration(PAGE_DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollTo(0, (Integer) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			// Canceling also ends the animation, so this flag keeps an interrupted animation from
			// reporting a settled page.
			private boolean canceled;

			@Override
			public void onAnimationCancel(Animator animation) {
				canceled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mAnimator = null;
				if (!canceled) onPageSettled();
			}
		});
		mAnimator.start();
	}

	private boolean isAnimating() {
		return mAnimator != null && mAnimator.isRunning();
	}

	private void stopAnim() {
		if (mAnimator != null) mAnimator.cancel();
		mAnimator = null;
	}

	/** 停在某页后通知，页数没变时不通知 */
	private void onPageSettled() {
		// mNotifiedPage starts at 0, so settling on page 0 for the first time sends no
		// notification.
		if (mCurrentPage != mNotifiedPage) {
			mNotifiedPage = mCurrentPage;
			if (mListener != null) mListener.onScrollFinished(mCurrentPage);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the full size the parent offers, and every child is forced to exactly that size,
		// one page each.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int childW = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childH = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childW, childH);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(0, i * height, r - l, (i + 1) * height);
		}
		// Re-aligns to the current page after a size change, but not during an animation or a
		// drag, so a layout pass mid-gesture does not make the content jump.
		if (mAnimator == null && !isDragging) scrollTo(0, mCurrentPage * height);
		if (!isInitFinished) {
			isInitFinished = true;
			// Posted so the listener runs after this layout pass, once per view instance.
			post(new Runnable() {
				@Override
				public void run() {
					if (mListener != null) mListener.onInitFinished();
				}
			});
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// For example, 3 pages of 800 px give a range of 1600, so scrollY 800 reports 0.5. A
		// single page reports nothing.
		int range = (getChildCount() - 1) * getHeight();
		if (mListener != null && range > 0) {
			mListener.onScrollChanged(t / (float) range);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = mLastY = ev.getY();
			// A touch during an animation is intercepted at once. onTouchEvent then gets the down
			// event and stops the animation, so the user can catch a moving page.
			isDragging = isAnimating();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mDownY;
			float dx = ev.getX() - mDownX;
			// Claims the gesture only past the slop and when it is more vertical than horizontal,
			// so sideways swipes stay with the children. mLastY is reset so the content does not
			// jump by the slop distance.
			if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
				isDragging = true;
				mLastY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isDragging = false;
			break;
		}
		return isDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			stopAnim();
			mDownY = mLastY = ev.getY();
			isDragging = true;
			break;
		case MotionEvent.ACTION_MOVE: {
			int range = (getChildCount() - 1) * getHeight();
			// Moving the finger up raises scrollY. The clamp stops the content at the first and
			// last pages.
			int y = getScrollY() + (int) (mLastY - ev.getY());
			scrollTo(0, Math.max(0, Math.min(y, range)));
			mLastY = ev.getY();
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			mVelocityTracker.computeCurrentVelocity(1000);
			float vy = mVelocityTracker.getYVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			isDragging = false;
			int height = getHeight();
			int page;
			// base is the page whose top is at or above the scroll. For example, height 800 and
			// scrollY 1000 give base 1.
			int base = height > 0 ? getScrollY() / height : 0;
			// A negative velocity means the finger moved up. Going past the last page is clamped
			// by setCurrentPage.
			if (vy < -mMinFling) {
				// 向上快滑：下一页
				page = base + 1;
			} else if (vy > mMinFling) {
				// A downward fling from exactly a page boundary, such as scrollY 800, goes to page
				// 0. Between pages, such as scrollY 1000, it goes back to base 1, the page partly
				// above.
				page = getScrollY() % Math.max(height, 1) == 0 ? base - 1 : base;
			} else {
				// Rounds to the nearest page: (1000+400)/800 gives 1, and (1300+400)/800 gives 2.
				page = height > 0 ? (getScrollY() + height / 2) / height : mCurrentPage;
			}
			setCurrentPage(page);
			break;
		}
		}
		// Consumes every event so the rest of the gesture keeps coming here.
		return true;
	}

	public interface OnScrollDonwOrUpListener {
		/** 滚动位置，0为第一页，1为最后一页 */
		void onScrollChanged(float scrolledPercent);

		/** 停在某页 */
		void onScrollFinished(int page);

		/** 首次布局完成 */
		void onInitFinished();
	}
}
