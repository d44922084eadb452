/*
 * Wraps an activity's content after setActivityDecorView and lets a horizontal drag move that
 * content with scrollTo, where a negative scrollX shifts the content right. A fading mask is drawn
 * in the uncovered strip. On release past mFinishOffset, slideTo animates the content off screen
 * and then finishes the activity; a shorter release animates it back to 0. onInterceptTouchEvent
 * takes drags away from children unless the down event landed on an ignored view. onTouchEvent
 * handles drags that no child claimed. While an animation runs or finishing has begun, touches get
 * plain FrameLayout handling.
 */
package com.valterix.waimai.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

import com.valterix.waimai.template.SlideFinishActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 侧滑关闭界面的布局：包住Activity的内容，横向拖动超过偏移量时滑出并关闭界面
 */
public class SlideFinishLayout extends FrameLayout {

	/** 遮罩最深时的透明度 */
	private static final int MASK_ALPHA = 0x99;

	private Activity mActivity;
	/**
	 * Milliseconds for both the slide-out and the snap-back.
	 */
	private int mDuration = 300;
	private boolean isSupportSlide = true;
	/** 向左拖动关闭 */
	private boolean isSupportLeftSlide = true;
	/** 向右拖动关闭 */
	private boolean isSupportRightSlide = true;
	/**
	 * Pixels of scroll needed at release to close. init sets it to ten times the touch slop, for
	 * example 160 px for a 16 px slop.
	 */
	private int mFinishOffset;
	private int mTouchSlop;

	private List<View> mIgnoredViews = new ArrayList<View>();

	private float mDownX, mDownY;
	/** 本次手势落在忽略的控件上 */
	private boolean isIgnored;
	private boolean isSliding;
	/** 滑出后关闭界面 */
	private boolean isFinishing;
	private ValueAnimator mAnimator;

	private Paint mMaskPaint = new Paint();
	private Rect mRect = new Rect();

	public SlideFinishLayout(Context context) {
		super(context);
		init(context);
	}

	public SlideFinishLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SlideFinishLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mFinishOffset = mTouchSlop * 10;
		mMaskPaint.setColor(Color.BLACK);
		setWillNotDraw(false);
	}

	public void setDuration(int duration) {
		mDuration = duration;
	}

	public void setSupportSlide(boolean support) {
		isSupportSlide = support;
	}

	public void setSupportLeftSlide(boolean support) {
		isSupportLeftSlide = support;
	}

	public void setSupportRightSlide(boolean support) {
		isSupportRightSlide = support;
	}

	public void setFinishOffset(int offset) {
		mFinishOffset = offset;
	}

	/**
	 * 把Activity窗口的内容移进本布局，再把本布局放进DecorView。
	 * 之后setContentView的内容仍落在被移入的content里。
	 */
	public void setActivityDecorView(Activity activity) {
		mActivity = activity;
		// The decor's first child holds everything the window shows. After the move, scrolling
		// this layout moves all of it.
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View content = decor.getChildAt(0);
		// The child is removed first because a view can have only one parent, and addView would
		// throw otherwise.
		decor.removeView(content);
		addView(content);
		decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void addmIgnoredViews(View view) {
		mIgnoredViews.add(view);
	}

	public void removemIgnoredViews(View view) {
		mIgnoredViews.remove(view);
	}

	private boolean inIgnoredView(MotionEvent ev) {
		for (View v : mIgnoredViews) {
			// Hit-tests in screen coordinates. Hidden views, and views with no visible area, never
			// match.
			if (v.isShown() && v.getGlobalVisibleRect(mRect)
					&& mRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
				return true;
			}
		}
		return false;
	}

	/** 拖动方向是否允许：dx>0 向右 */
	private boolean allowed(float dx) {
		// dx of 0 counts as a left drag.
		return dx > 0 ? isSupportRightSlide : isSupportLeftSlide;
	}

	private void startDrag(MotionEvent ev) {
		mDownX = ev.getRawX();
		mDownY = ev.getRawY();
		isSliding = false;
		// Decided once per gesture, at the down event.
		isIgnored = inIgnoredView(ev);
	}

	/** 以横向为主、方向允许的拖动才接管 */
	private boolean isHorizontalDrag(MotionEvent ev, float dx) {
		float dy = ev.getRawY() - mDownY;
		// Needs the drag past the slop and more than twice the vertical move. With a 16 px slop,
		// dx 30 with dy 14 passes, but dx 30 with dy 16 fails.
		return Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) * 2 && allowed(dx);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A running slide cannot be grabbed, and once finishing begins the content stays where it
		// is.
		if (!isSupportSlide || isFinishing || isAnimating()) {
			return super.onInterceptTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startDrag(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (isIgnored) break;
			float dx = ev.getRawX() - mDownX;
			if (isHorizontalDrag(ev, dx)) {
				isSliding = true;
				// The start point moves to where the slide begins, so the content moves from 0
				// instead of jumping by the slop.
				mDownX = ev.getRawX();
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isSupportSlide || isFinishing || isAnimating()) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// 没有子控件接收的按下，由本布局接收后续拖动
			startDrag(ev);
			// Returning true keeps the rest of the gesture here; a down on an ignored view
			// declines it.
			return !isIgnored;
		case MotionEvent.ACTION_MOVE: {
			float dx = ev.getRawX() - mDownX;
			if (!isSliding) {
				if (isHorizontalDrag(ev, dx)) {
					isSliding = true;
					mDownX = ev.getRawX();
				}
				// Moves before the slide starts are still consumed, so the gesture is not handed
				// elsewhere.
				return true;
			}
			// dx is measured from the start point. If the finger crosses back into a direction
			// that is not allowed, the content stays pinned at 0.
			if (!allowed(dx)) dx = 0;
			// dx 100 gives scrollX -100, which shows the content shifted 100 px right.
			scrollTo(-(int) dx, 0);
			return true;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (isSliding) {
				isSliding = false;
				int scrollX = getScrollX();
				// A cancel always snaps back, even past the offset. With a 160 px offset, an up
				// event at scrollX -200 slides to minus the width, which moves the content off the
				// right edge.
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(scrollX) >= mFinishOffset) {
					// 滑出屏幕后关闭
					isFinishing = true;
					slideTo(scrollX < 0 ? -getWidth() : getWidth());
				} else {
					slideTo(0);
				}
			}
			return true;
		}
		return true;
	}

	private boolean isAnimating() {
		return mAnimator != null && mAnimator.isRunning();
	}

	/** 用动画把内容滚到target，滑出时结束后关闭界面 */
	private void slideTo(int target) {
		ValueAnimator animator = ValueAnimator.ofInt(getScrollX(), target);
		animator.setDuration(mDuration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollTo((Integer) animation.getAnimatedValue(), 0);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// isFinishing stays true afterwards, so the layout keeps ignoring drags until the
				// activity is gone.
				if (isFinishing) finishActivity();
			}
		});
		mAnimator = animator;
		animator.start();
	}

	private void finishActivity() {
		// Returns early when there is no activity, or when it is already finishing.
		if (mActivity == null || mActivity.isFinishing()) return;
		// 已经滑出，不再播放关闭动画
		if (mActivity instanceof SlideFinishActivity) {
			((SlideFinishActivity) mActivity).finishNotAnim();
		} else {
			mActivity.finish();
		}
	}

	/** 内容滑开后露出的部分画上渐淡的遮罩 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		int scrollX = getScrollX();
		if (scrollX != 0 && getWidth() > 0) {
			// The mask fades linearly. scrollX -270 on a 1080 px width gives 0.75, so the alpha is
			// 153*0.75, or 114.
			float percent = 1f - Math.min(1f, Math.abs(scrollX) / (float) getWidth());
			mMaskPaint.setAlpha((int) (MASK_ALPHA * percent));
			if (scrollX < 0) {
				// The canvas is in scrolled coordinates, so x from scrollX to 0 is the strip left
				// of the shifted content.
				canvas.drawRect(scrollX, 0, 0, getHeight(), mMaskPaint);
			} else {
				// With a positive scroll, the strip from the width to the width plus scrollX is
				// the uncovered area to the right.
				canvas.drawRect(getWidth(), 0, getWidth() + scrollX, getHeight(), mMaskPaint);
			}
		}
		// The mask is drawn before the children; no child covers the strip, so the mask stays
		// visible there.
		super.dispatchDraw(canvas);
	}
}
