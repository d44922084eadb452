/*
 * Runs the entrance animation of the first guide page: the title rises from offset pixels below
 * while fading in, and the text fades in after a delay, all in one AnimatorSet of 800 ms.
 * Page3Util reuses this through the protected constructor with other views, another offset and
 * another delay. startAnim first calls invisible(), which cancels a running set and hides both
 * views, so every replay starts from the first frame.
 */
package com.valterix.waimai.util;

import android.app.Activity;
import android.view.View;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.shougou.kuaican.R;

/**
 * 引导页第一页的入场动画：标题从下方淡入，随后说明文字淡入
 */
public class Page1Util {

	private View title, text;
	private AnimatorSet mAnimatorSet;
	private float offset;
	private long textDelay;

	public Page1Util(Activity act) {
		// 60 dp is converted to pixels by the screen density; at density 2.0 that is 120 px. The
		// text waits 400 ms.
		this(act.findViewById(R.id._guide_p1_title), act.findViewById(R.id._guide_p1_text),
				60 * act.getResources().getDisplayMetrics().density, 400);
	}

	/** 标题从offset处移入并淡入，text延迟textDelay毫秒后淡入（第三页也用） */
	protected Page1Util(View title, View text, float offset, long textDelay) {
		this.title = title;
		this.text = text;
		this.offset = offset;
		this.textDelay = textDelay;
	}

	public void startAnim() {
		invisible();
		title.setVisibility(View.VISIBLE);
		text.setVisibility(View.VISIBLE);

		ObjectAnimator titleAlpha = ObjectAnimator.ofFloat(title, "alpha", 0f, 1f);
		ObjectAnimator titleMove = ObjectAnimator.ofFloat(title, "translationY", offset, 0f);
		ObjectAnimator textAlpha = ObjectAnimator.ofFloat(text, "alpha", 0f, 1f);
		// The start delay is added to the set's duration, so the text fades from 400 to 1200 ms
		// while the title finishes at 800 ms.
		textAlpha.setStartDelay(textDelay);
		// 延迟期间先不显示说明文字
		text.setAlpha(0f);

		mAnimatorSet = new AnimatorSet();
		mAnimatorSet.playTogether(titleAlpha, titleMove, textAlpha);
		mAnimatorSet.setDuration(800);
		mAnimatorSet.start();
	}

	public void invisible() {
		if (mAnimatorSet != null) mAnimatorSet.cancel();
		title.setVisibility(View.INVISIBLE);
		text.setVisibility(View.INVISIBLE);
	}
}
