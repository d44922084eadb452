/*
 * Builds one text banner per entry of the parallel word and color arrays and puts them in a new
 * ViewPager through ViewListPagerAdapter. It then adds the pager to home_ad_layout inside the
 * layout given at construction. getViewPager returns null until loadAdData has run, and each call
 * adds another pager.
 */
package com.valterix.waimai.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shougou.kuaican.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The banner pager of the home header. No ad source is named, so it shows plain placeholder
 * banners.
 */
public class AdvertisementUtil {

	private static final String[] BANNER_WORDS = { "美食", "外卖", "优惠" };
	/**
	 * Matched to BANNER_WORDS by index, so it must be at least as long.
	 */
	private static final String[] BANNER_COLORS = { "#E8553E", "#3DA35D", "#F29F05" };

	private Activity act;
	private LinearLayout layout;
	private ViewPager mViewPager;

	public AdvertisementUtil(Activity act, LinearLayout layout) {
		this.act = act;
		this.layout = layout;
	}

	/**
	 * Puts the banner pager into the ad area (home_ad_layout) of the given header.
	 */
	public void loadAdData() {
		final List<View> banners = new ArrayList<View>();
		for (int i = 0; i < BANNER_WORDS.length; i++) {
			TextView tv = new TextView(act);
			tv.setText(BANNER_WORDS[i]);
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(24);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundColor(Color.parseColor(BANNER_COLORS[i]));
			banners.add(tv);
		}

		mViewPager = new ViewPager(act);
		mViewPager.setAdapter(new ViewListPagerAdapter(banners));

		// home_ad_layout must exist inside the given layout, or addView fails on null.
		ViewGroup adLayout = (ViewGroup) layout.findViewById(R.id.home_ad_layout);
		adLayout.addView(mViewPager, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public ViewPager getViewPager() {
		return mViewPager;
	}
}
