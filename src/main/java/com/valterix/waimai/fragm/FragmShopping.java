/*
 * Shows a pull-to-refresh list of shops under two tabs: nearby shops, fetched with the stored
 * coordinates, and red-packet goods. Each tab keeps its own page counter, clear flag and row list.
 * getData builds a request for one tab, and its callback appends the JSON "result" rows to that
 * tab's list. ShopAdapter then reads whichever list the type field selects. Pulling down resets
 * the active tab to page 0. Reaching the last row fetches the next page only while isLoad is set,
 * and onResume reloads when the saved location no longer matches the coordinates stored here.
 */
package com.valterix.waimai.fragm;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.valterix.waimai.act.ActLocation;
import com.valterix.waimai.act.ActMenu;
import com.valterix.waimai.act.ActOrderCheckOfRedShop;
import com.valterix.waimai.custom.SGLocation;
import com.valterix.waimai.custom.ViewHolder;
import com.valterix.waimai.template.TempFragment;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/****************************************
 * FUNCTION: 外卖首页
 *
 ***************************************
 */
public class FragmShopping extends TempFragment implements View.OnClickListener {
	private PullToRefreshListView mPullToRefreshListView;
	private ListView shopListView;
	private ShopAdapter adapter;
	private View headerView;
	/**
	 * Rebuilt on every showLoadLayout call, so it always holds the fade that was started last.
	 */
	AlphaAnimation alphaAnimation;
	/**
	 * Built once in init and shared by both row binders, so each image load uses the same
	 * placeholders and caching.
	 */
	private DisplayImageOptions options;

	/**
	 *  是否能加载
	 */
	private boolean isLoad = false;

	/**
	 * 列表当前加载页面
	 */
	private int pageNearBy = 0;

	/**
	 * 列表当前加载页面
	 */
	private int pageRed = 0;
			
	/**
	 *  每页数据量
	 */
	private int pageNum = 30;

	/**
	 *  是否清除第一页数据
	 */
	private boolean isClearByNearBy = true;
	
	/**
	 *  是否清除第一页数据
	 */
	private boolean isClearByRed = true;



	/**
	 * 当地地址的经度
	 */
	private double lng = 0;
	/**
	 * 当前地址的纬度
	 */
	private double lat = 0;


	/**
	 * 0为本地商家tab，1为红包商家tab
	 */
	private int type = 0;

	/**
	 * 红包商家数据
	 */
	private List<Map<String,Object>> redData = new ArrayList<Map<String, Object>>();
	/**
	 * 本地商家数据
	 */
	private List<Map<String,Object>> nearByData = new ArrayList<Map<String, Object>>();

	/**
	 * init looks up views inside containerView, so it runs here, after onCreateView has inflated
	 * the layout.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		containerView = inflater.inflate(R.layout.sg_fragm_shop, null);
		return containerView;
	}

	@Override
	protected void init() {
		// Shows placeholder drawables while loading, for an empty URL and on failure. Views are
		// reset before each load because list rows are recycled, and RGB_565 uses half the memory
		// per pixel of ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.resetViewBeforeLoading(true)
		.cacheOnDisk(true)
		.cacheInMemory(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.displayer(new SimpleBitmapDisplayer())
		.build();

		headerView = getLayoutInflater().inflate(R.layout.sg_fragm_hearderview_shop, null);
		mPullToRefreshListView = fv(R.id.shop_pull_refresh_list);
		shopListView = mPullToRefreshListView.getRefreshableView();
		// The header is added before setAdapter below, which older Android versions require for
		// header views.
		shopListView.addHeaderView(headerView);
		headerView.setOnClickListener(this);
		String label = DateUtils.formatDateTime(getAct().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
				| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		mPullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getAct().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Only the visible tab is reset; its clear flag makes the next successful reply
				// empty its list before page 0 is added.
				if (type == 0) {
					pageNearBy = 0;
					isClearByNearBy = true;
				}else {
					pageRed = 0;
					isClearByRed = true;
				}

				getData(type);
			}
		});

		mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// isLoad stops repeated end-of-list events from asking for further pages while one
				// request is pending. For example, after page 0 the first scroll to the end sets
				// pageNearBy to 1 and clears isLoad, and later scrolls do nothing until the reply
				// sets it again.
				if(isLoad){
					isLoad = false;
					if (type == 0) {
						pageNearBy++;
					}else {
						pageRed++;
					}


					showLoadLayout(View.VISIBLE);
					getData(type);
				}
			}
		});

		firstGetData();

		adapter = new ShopAdapter();
		shopListView.setAdapter(adapter);

		
		// These coordinates are kept so onResume can tell when the saved location has changed;
		// index 0 is longitude and index 1 is latitude.
		lng = SGLocation.getLngAndLat(getAct())[0];
		lat = SGLocation.getLngAndLat(getAct())[1];
		
		aq.id(R.id.shop_layout1).clicked(this);
		aq.id(R.id.shop_layout2).clicked(this);
		aq.id(R.id.shop_resetlocation).clicked(this);
	}

	/**
	 * Shows the refreshing header after a 500 ms delay and asks at once for the red tab's current
	 * page.
	 */
	private void firstGetData() {
		shopListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A tab taken down meanwhile (its screen made anew) has nothing to refresh.
				if (!isAdded()) return;
				mPullToRefreshListView.setmState(PullToRefreshBase.State.REFRESHING);
				mPullToRefreshListView.onRefreshing(true);
			}
		}, 500);
		getData(1);
	}

	/**
	 * The parameter shadows the field, so each reply is filed under the tab that asked for it even
	 * if the user has switched tabs meanwhile.
	 */
	private void getData(final int type) {
		String url;
		// With pageNearBy 2 and pageNum 30 the query reads "&page=2&pagenum=30&lng=…&lat=…"; the
		// red tab sends no coordinates.
		if (type == 0) {
			url = String.format(Const.URL_SUFFIX_INDEX + "&c=mall&f=nearby&page=%s&pagenum=%s&lng=%s&lat=%s"
					, pageNearBy,pageNum,lng,lat);
		}else {
			url = String.format(Const.URL_SUFFIX_INDEX + "&c=mall&f=goods&page=%s&pagenum=%s"
					, pageRed,pageNum);
		}

		aq.ajax(url, JSONObject.class,	new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject ob,
					AjaxStatus status) {
				// Every reply, whether it succeeds or fails, ends the refresh animation,
				// re-enables paging and hides the loading view if it is showing.
				mPullToRefreshListView.onRefreshComplete();
				isLoad = true;
				if(isShowLoadLayout()) showLoadLayout(View.GONE);
				if(ob == null){
					// The failed page is asked for again at the next scroll to the end.
					if (type == 0 && pageNearBy > 0) {
						pageNearBy--;
					} else if (type != 0 && pageRed > 0) {
						pageRed--;
					}
					toast_net_error();
				}else{
					if(isClearByNearBy) {
						isClearByNearBy = false;
						nearByData.clear();
					}
					if (isClearByRed) {
						isClearByRed = false;
						redData.clear();
					}
					JSONArray resultArray;
					try {
						resultArray = ob.getJSONArray("result");
						for (int i = 0; i < resultArray.length(); i++) {
							JSONObject item = resultArray.getJSONObject(i);
							// Each row becomes a map whose keys the row binders below read by
							// name.
							Map<String,Object> map = Utils.createMapFromJsonObject(item);
							if (type == 0) {
								nearByData.add(map);
							}else {
								redData.add(map);
							}


						}
						
						// An empty page while its own tab already lists rows marks the end. For
						// example, 30 rows on page 0 and none on page 1 stops paging until a
						// pull-to-refresh or a tab switch sets isLoad again.
						if(resultArray.length() <= 0) {
							if(type == 0 && nearByData.size() > 0){
								toast("以上是所有数据");
								isLoad = false;
							}
							if(type != 0 && redData.size() > 0){
								toast("以上是所有数据");
								isLoad = false;
							}
						}
						
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
						// The lists may have been cleared above.
						adapter.notifyDataSetChanged();
					}
				}
			}

		});
	}

	/**
	 * 显示/隐藏加载页面布局
	 * @param visibility
	 */
	private void showLoadLayout(int visibility){
		// Fades in from alpha 0 to 1 when showing and from 1 to 0 when hiding, over 500 ms.
		// fillAfter keeps the final alpha once the fade ends.
		if(visibility == View.VISIBLE)
			alphaAnimation = new AlphaAnimation(0, 1);
		else
			alphaAnimation = new AlphaAnimation(1, 0);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setDuration(500);
		aq.id(R.id.loading_view).animate(alphaAnimation).visibility(visibility);
	}

	/**
	 * 是否显示加载页面布局
	 * @return
	 */
	private boolean isShowLoadLayout(){
		// isShown is true only while the view and all of its ancestors are visible.
		return aq.id(R.id.loading_view).getView().isShown();
	}

	@Override
	public void onResume() {
		super.onResume();
		//切换地址时刷新数据
		TextView locationView = fv(headerView, R.id.shop_address);
		locationView.setText(SGLocation.getAddr(getAct()));
		// The stored coordinates are compared exactly with the saved location. Any change, such as
		// one made through ActLocation, empties the current tab and reloads it. firstGetData asks
		// for the red tab's first page too, whose reply then replaces the red rows; the nearby
		// shops of the old place are dropped, to load for the new one when their tab opens.
		if (lng != SGLocation.getLngAndLat(getAct())[0] || lat != SGLocation.getLngAndLat(getAct())[1]) {
			if (type == 0) {
				pageNearBy = 0;
				nearByData.clear();
				pageRed = 0;
				isClearByRed = true;
			}else {
				pageRed = 0;
				redData.clear();
				pageNearBy = 0;
				nearByData.clear();
			}
			adapter.notifyDataSetChanged();
			firstGetData();
			// The new coordinates are stored only after the reload is requested, so the next
			// resume compares against this location.
			lng = SGLocation.getLngAndLat(getAct())[0];
			lat = SGLocation.getLngAndLat(getAct())[1];
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shop_resetlocation:
			skipPage(ActLocation.class);
			break;
		case R.id.shop_layout1:
			// Switching to a tab fetches data only when that tab's list is empty; otherwise its
			// cached rows reappear at once.
			if (type != 0) {
				type = 0;
				changeBtnStyle(1);
				if (nearByData.size() <= 0) {
					getData(0);
				}
			}
			break;
		case R.id.shop_layout2:
			if (type != 1) {
				type = 1;
				changeBtnStyle(2);
				if (redData.size() <= 0) {
					getData(1);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * num 1 selects the nearby tab and 2 the red tab. The labels shop_1 and shop_2 are looked up
	 * by name: the chosen one turns white and the other grey, and the two backgrounds swap. The
	 * adapter is notified first so the list redraws from the newly selected data.
	 */
	private void changeBtnStyle(int num) {
		adapter.notifyDataSetChanged();

		/**
		 * 设置数据可加载
		 */
		isLoad = true;
		for (int i = 1; i < 3; i++) {
			int tvRes = getResources().getIdentifier("shop_"+i, "id", getAct().getPackageName());
			if (i == num) {
				aq.id(tvRes).textColor(Color.parseColor("#ffffff"));
			}else {
				aq.id(tvRes).textColor(Color.parseColor("#6C6C6C"));
			}

			if (num == 1) {
				aq.id(R.id.shop_layout1).getView().setBackgroundResource(R.drawable.sg_act_myhongbao_navigation_income_bg1);
				aq.id(R.id.shop_layout2).getView().setBackgroundResource(R.drawable.sg_act_myhongbao_navigation_expenditure_bg2);
			}else {
				aq.id(R.id.shop_layout1).getView().setBackgroundResource(R.drawable.sg_act_myhongbao_navigation_income_bg2);
				aq.id(R.id.shop_layout2).getView().setBackgroundResource(R.drawable.sg_act_myhongbao_navigation_expenditure_bg1);
			}

		}
	}


	/**
	 * Reports a view type per tab, so the recycler only hands getView a convertView inflated from
	 * the same tab's layout.
	 */
	private class ShopAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return type == 0 ? nearByData.size() : redData.size();
		}
		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row map; callers read the row through the lists
			// directly.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		@Override
		public int getItemViewType(int position) {
			return type == 0 ? 0 : 1;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// This local shadows the field, but it is derived from it through getItemViewType.
			final int type = getItemViewType(position);	//位置的type值
			if (convertView == null) {
				switch (type) {
				case 0:
					convertView = getLayoutInflater().inflate(R.layout.sg_item_shop, null);
					nearByBodyView(convertView, position);
					break;
				case 1:
					convertView = getLayoutInflater().inflate(R.layout.sg_item_redshop, null);
					redBodyView(convertView, position);
					break;
				default:
					break;
				}
			}else {
				switch (type) {
				case 0:
					nearByBodyView(convertView, position);
					break;
				case 1:
					redBodyView(convertView, position);
					break;
				default:
					break;
				}
			}
			return convertView;
		}

		/**
		 * 本地商家
		 * @param v
		 * @param position
		 */
		private void nearByBodyView(View v, final int position) {
			// Reads the keys logo, companyname, mi, prices, totime and userid. An empty logo
			// leaves the URL null, which shows ic_empty. With totime "2" and mi "350" the second
			// line reads "2小时/350米".
			ImageView logoView = ViewHolder.get(v, R.id.shop_item_logo);
			TextView nameView = ViewHolder.get(v, R.id.shop_commodityname);
			TextView distanceView = ViewHolder.get(v, R.id.shop_businessname);
			TextView priceView = ViewHolder.get(v, R.id.shop_commodityunit);

			String imgUrl = null;
			if (!TextUtils.isEmpty(nearByData.get(position).get("logo").toString())) {
				imgUrl = Const.URL_SEPARATOR + nearByData.get(position).get("logo").toString();
			}
			ImageLoader.getInstance().displayImage(imgUrl, logoView, options);

			String name = nearByData.get(position).get("companyname").toString();
			String distance = nearByData.get(position).get("mi").toString();
			String price = nearByData.get(position).get("prices").toString();
			String discountTimes = nearByData.get(position).get("totime").toString();

			nameView.setText(name);
			distanceView.setText(discountTimes+"小时/"+distance+"米");
			priceView.setText("￥"+price);

			// Tapping a row opens ActMenu with the shop's userid and from set to "0".
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("userid", nearByData.get(position).get("userid").toString());
					bundle.putString("from", "0");
					skipPage(ActMenu.class, bundle);
				}
			});
		}

		/**
		 * 红包商家
		 * @param v
		 * @param position
		 */
		private void redBodyView(View v, final int position) {
			// Reads the keys picture, goodsname, goodstitle and price, then passes the whole row
			// map as "data" to the red-shop order screen when the row is tapped.
			ImageView logoView = ViewHolder.get(v, R.id.redshop_item_logo);
			TextView foodNameView = ViewHolder.get(v, R.id.redshop_food);
			TextView actContView = ViewHolder.get(v, R.id.redshop_businessact);
			TextView unitView = ViewHolder.get(v, R.id.redshop_foodunit);

			String imgUrl = null;
			if (!TextUtils.isEmpty(redData.get(position).get("picture").toString())) {
				imgUrl = Const.URL_SEPARATOR + redData.get(position).get("picture").toString();
			}
			ImageLoader.getInstance().displayImage(imgUrl, logoView, options);

			String goodsName = redData.get(position).get("goodsname").toString();
			String goodsTitle = redData.get(position).get("goodstitle").toString();
			String price = redData.get(position).get("price").toString();

			foodNameView.setText(goodsName);
			actContView.setText(goodsTitle);
			unitView.setText("￥"+price);

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("data", (Serializable)redData.get(position));
					skipPage(ActOrderCheckOfRedShop.class, bundle);
				}
			});
		}
	}

}
