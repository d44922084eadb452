/*
 * Pager adapter over a fixed list of views. instantiateItem adds the view at the position to the
 * container and returns that view as the page key, isViewFromObject compares by identity, and
 * destroyItem removes the view again. A view is therefore attached only while the pager keeps its
 * page.
 */
package com.valterix.waimai.util;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of ready-made views, for the banner pager and the picture viewer.
 */
class ViewListPagerAdapter extends PagerAdapter {

	private final List<? extends View> pages;

	ViewListPagerAdapter(List<? extends View> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = pages.get(position);
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
