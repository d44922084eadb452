/*
 * Reuses Page1Util's animation. A negative 80 dp offset drops the title from above, and the button
 * fades in after 500 ms.
 */
package com.valterix.waimai.util;

import android.app.Activity;

import com.shougou.kuaican.R;

/**
 * 引导页第三页的入场动画：标题从上方落下，“立即进入”按钮随后淡入
 */
public class Page3Util extends Page1Util {

	public Page3Util(Activity act) {
		super(act.findViewById(R.id._guide_p3_title), act.findViewById(R.id._guide_page3),
				-80 * act.getResources().getDisplayMetrics().density, 500);
	}
}
