/*
 * Runs the entrance animation of the second guide page: the title slides in from one screen width
 * to the left, and after 400 ms the text grows from half size while it fades in. All four
 * animators last 800 ms. startAmin first calls invisible(), which cancels any running set and
 * hides both views, so repeated calls restart from the first frame.
 */
package com.valterix.waimai.util;

import android.app.Activity;
import android.view.View;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.shougou.kuaican.R;

/**
 * 引导页第二页的入场动画：标题从左侧滑入，说明文字放大淡入
 */
public class Page2Util {

	private View title, text;
	private AnimatorSet mAnimatorSet;
	private float offset;

	public Page2Util(Activity act) {
		title = act.findViewById(R.id._guide_p2_title);
		text = act.findViewById(R.id._guide_p2_text);
		// This is the full screen width in pixels, so at -offset the title starts one screen width
		// left of its place.
		offset = act.getResources().getDisplayMetrics().widthPixels;
	}

	public void startAmin() {
		invisible();
		title.setVisibility(View.VISIBLE);
		text.setVisibility(View.VISIBLE);

		ObjectAnimator titleMove = ObjectAnimator.ofFloat(title, "translationX", -offset, 0f);
		ObjectAnimator textAlpha = ObjectAnimator.ofFloat(text, "alpha", 0f, 1f);
		ObjectAnimator textScaleX = ObjectAnimator.ofFloat(text, "scaleX", 0.5f, 1f);
		ObjectAnimator textScaleY = ObjectAnimator.ofFloat(text, "scaleY", 0.5f, 1f);
		// All three text animators share the delay, so scaling and fading start together and end
		// at 1200 ms.
		textAlpha.setStartDelay(400);
		textScaleX.setStartDelay(400);
		textScaleY.setStartDelay(400);
		// 延迟期间先不显示说明文字
		text.setAlpha(0f);

		mAnimatorSet = new AnimatorSet();
		mAnimatorSet.playTogether(titleMove, textAlpha, textScaleX, textScaleY);
		mAnimatorSet.setDuration(800);
		mAnimatorSet.start();
	}

	public void invisible() {
		if (mAnimatorSet != null) mAnimatorSet.cancel();
		title.setVisibility(View.INVISIBLE);
		text.setVisibility(View.INVISIBLE);
	}
}
