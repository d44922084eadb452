/*
 * Shows two fragments in a swipeable pager, with FragmeInCome at index 0 and FragmeExpenditure at
 * index 1, plus the user's balances. After the pager is set up, getData asks refresh_red for
 * sg.id. On code "1" it writes point and hongbao into the wallet labels and into sg, then reveals
 * wallet_mainlayout. The myhongbao_money label is filled only in onResume from sg.hongbao. The
 * fetch callback never touches that label, so a newly fetched value shows there at a later resume.
 */
package com.valterix.waimai.act;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.valterix.waimai.custom.IgnoredViewPager;
import com.valterix.waimai.fragm.FragmeExpenditure;
import com.valterix.waimai.fragm.FragmeInCome;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的红包
 * 
 * 
 */
public class ActMyRedBag extends TempBaseActivity implements View.OnClickListener {
	private IgnoredViewPager mViewPager;
	private LinearLayout historyLayout1, historyLayout2;
	private TextView hongBaoView;
	/**
	 * Index 0 is income and index 1 is expenditure. onClick and changeBtnStyle rely on this order.
	 */
	private List<Fragment> mFragms;
	private Fragment mIncome = null;// 收入
	private Fragment mExpenditure = null;// 支出

	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_myhongbao);
		title("我的红包");
		initControl();
	}

	private void initControl() {
		mViewPager = fv(R.id.sg_history_viewpager);
		hongBaoView = fv(R.id.myhongbao_money);
		addmIgnoredViews(mViewPager);

		aq.id(R.id.history_layout1).clicked(this);
		aq.id(R.id.history_layout2).clicked(this);

		mFragms = new ArrayList<Fragment>();
		if (mIncome == null) {
			mIncome = new FragmeInCome();
		}
		if (mExpenditure == null) {
			mExpenditure = new FragmeExpenditure();
		}
		mFragms.add(mIncome);
		mFragms.add(mExpenditure);

		mViewPager.setPageMargin(Utils.getDip(this, 30));
		mViewPager.setOnPageChangeListener(new OnPageChangeListenerImpl());
		mViewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		// The request is asynchronous and only fills labels. The pager works whether or not it
		// succeeds.
		getData();
	}

	private void getData(){
		String url = Const.URL_SUFFIX_INDEX+"&c=user&f=refresh_red&userid="+sg.id;
		// AQuery shows the loading dialog while the request runs and dismisses it when the
		// callback fires.
		aq.progress(Utils.createLoadingDialog(this))
		.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject ob, AjaxStatus status){
				// AQuery passes a null object when the request or the JSON parse fails, which
				// gives a generic toast.
				if(ob==null){
					toast("获取数据失败");
				}else{
					try {
						String code = ob.getString("code");
						// code is compared as a string. Any value other than "1" shows the
						// server's msg text instead.
						if("1".equals(code)){
							JSONObject obb = ob.getJSONObject("result");
							aq.id(R.id.mywallet_money).text("￥" + obb.getString("point"));
							aq.id(R.id.mywallet_wallet).text("￥" + obb.getString("hongbao"));
							
							// The balances are copied into the shared session so that onResume and
							// other screens can read them.
							sg.point = obb.getString("point");
							sg.hongbao = obb.getString("hongbao");
							
							// The wallet block becomes visible only after both balances were read.
							// If point or hongbao is missing, the exception skips this line and
							// the block stays hidden.
							aq.id(R.id.wallet_mainlayout).visibility(View.VISIBLE);
						}else{
							toast(ob.getString("msg"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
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
	 * This works like the history tabs, but the selected label turns white and the two tab
	 * backgrounds swap. num 1 gives income bg1 and expenditure bg2, and any other num gives income
	 * bg2 and expenditure bg1. The background calls sit inside the loop, so they run on each pass
	 * with the same result.
	 */
	private void changeBtnStyle(int num) {
		for (int i = 1; i < 3; i++) {
			int tvRes = getResources().getIdentifier("history_" + i, "id", getPackageName());
			if (i == num) {
				aq.id(tvRes).textColor(Color.parseColor("#ffffff"));
			} else {
				aq.id(tvRes).textColor(Color.parseColor("#6C6C6C"));
			}
			if (num == 1) {
				aq.id(R.id.history_layout1).getView().setBackgroundResource(R.drawable.sg_act_myhongbao_navigation_income_bg1);
				aq.id(R.id.history_layout2).getView().setBackgroundResource(R.drawable.sg_act_myhongbao_navigation_expenditure_bg2);
			} else {
				aq.id(R.id.history_layout1).getView().setBackgroundResource(R.drawable.sg_act_myhongbao_navigation_income_bg2);
				aq.id(R.id.history_layout2).getView().setBackgroundResource(R.drawable.sg_act_myhongbao_navigation_expenditure_bg1);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This label shows whatever sg.hongbao holds at resume time, which may be the value stored
		// by getData or by another screen.
		hongBaoView.setText(sg.hongbao);
	};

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
			// The 0-based pager index is turned into the 1-based label number that changeBtnStyle
			// expects.
			changeBtnStyle(index + 1);
		}

	}

}
