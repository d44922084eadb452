/*
 * Shows two fragments in a swipeable pager, with FragmeRecharge at index 0 and FragmeConsumption
 * at index 1. Tapping history_layout1 or history_layout2 jumps to that page. Each page change
 * recolours the history_1 and history_2 labels so that the selected one is red and the other grey.
 * The fragment list is filled in initControl before the adapter is attached, and it is the
 * adapter's only data source.
 */
package com.valterix.waimai.act;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.valterix.waimai.custom.IgnoredViewPager;
import com.valterix.waimai.fragm.FragmeConsumption;
import com.valterix.waimai.fragm.FragmeRecharge;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的历史
 * 
 * 
 */
public class ActMyHistory extends TempBaseActivity implements View.OnClickListener {
	private IgnoredViewPager mViewPager;
	private LinearLayout historyLayout1,historyLayout2;
	/**
	 * The order of this list fixes the pager indexes that onClick and changeBtnStyle depend on.
	 */
	private List<Fragment> mFragms;
	private Fragment mRecharge = null;// 充值
	private Fragment mConsumption = null;// 消费

	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_myhistory);
		initControl();
	}

	private void initControl() {
		mViewPager = fv(R.id.sg_history_viewpager);
		addmIgnoredViews(mViewPager);
		
		aq.id(R.id.history_layout1).clicked(this);
		aq.id(R.id.history_layout2).clicked(this);
		
		mFragms = new ArrayList<Fragment>();
		// On the first call both fields are still null, so both fragments are created here. The
		// checks only reuse existing instances if initControl runs again.
		if (mRecharge == null) {
			mRecharge = new FragmeRecharge();
		}
		if (mConsumption == null) {
			mConsumption = new FragmeConsumption();
		}
		mFragms.add(mRecharge);
		mFragms.add(mConsumption);

		mViewPager.setPageMargin(Utils.getDip(this, 30));
		mViewPager.setOnPageChangeListener(new OnPageChangeListenerImpl());
		// The adapter is set last, so mFragms already holds both fragments when the pager first
		// asks for getCount.
		mViewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.history_layout1:
			mViewPager.setCurrentItem(0);
			break;
		case R.id.history_layout2:
			mViewPager.setCurrentItem(1);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * num is 1-based, and the label ids are looked up by name at runtime. For example, num 2
	 * resolves history_1 to grey and history_2 to red (#E53B21).
	 */
	private void changeBtnStyle(int num){
		for (int i = 1; i < 3; i++) {
			int tvRes = getResources().getIdentifier("history_" + i, "id", getPackageName());
			if(i==num){
				aq.id(tvRes).textColor(Color.parseColor("#E53B21"));
			}else{
				aq.id(tvRes).textColor(Color.parseColor("#6C6C6C"));
			}
		} 
	}
	

	private class MyPagerAdapter extends FragmentPagerAdapter {
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mFragms.size();
		}

		@Override
		public Fragment getItem(int position) {
			return mFragms.get(position);
		}

	}

	private class OnPageChangeListenerImpl implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int index) {
			// The pager reports a 0-based index, and one is added to match the 1-based label
			// names. ViewPager does not call this for the page shown first, so the starting
			// colours come from the layout.
			changeBtnStyle(index+1);
		}

	}

}
