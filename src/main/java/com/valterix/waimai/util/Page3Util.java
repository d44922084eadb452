package com.valterix.waimai.util;

import android.app.Activity;
import android.view.View;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.shougou.kuaican.R;

/**
 * 引导页第三页的入场动画：标题从上方落下，“立即进入”按钮随后淡入
 */
public class Page3Util {

	private View title, enter;
	private AnimatorSet mAnimatorSet;
	private float offset;

	public Page3Util(Activity act) {
		title = act.findViewById(R.id._guide_p3_title);
		enter = act.findViewById(R.id._guide_page3);
		offset = 80 * act.getResources().getDisplayMetrics().density;
	}

	public void startAnim() {
		invisible();
		title.setVisibility(View.VISIBLE);
		enter.setVisibility(View.VISIBLE);

		ObjectAnimator titleAlpha = ObjectAnimator.ofFloat(title, "alpha", 0f, 1f);
		ObjectAnimator titleMove = ObjectAnimator.ofFloat(title, "translationY", -offset, 0f);
		ObjectAnimator enterAlpha = ObjectAnimator.ofFloat(enter, "alpha", 0f, 1f);
		enterAlpha.setStartDelay(500);
		// 延迟期间先不显示按钮
		enter.setAlpha(0f);

		mAnimatorSet = new AnimatorSet();
		mAnimatorSet.playTogether(titleAlpha, titleMove, enterAlpha);
		mAnimatorSet.setDuration(800);
		mAnimatorSet.start();
	}

	public void invisible() {
		if (mAnimatorSet != null) mAnimatorSet.cancel();
		title.setVisibility(View.INVISIBLE);
		enter.setVisibility(View.INVISIBLE);
	}
}
