/*
 * Builds the home screen: a list header with an ad pager, six category buttons and four
 * featured-restaurant slots, followed by a pull-to-refresh, paged list of nearby restaurants. A
 * pull clears mData, resets page to 0, then requests the featured slots and the first page.
 * Reaching the last row shows the loading footer and requests the next page. A failed or empty
 * page rolls page back, so the same page is asked for again. onResume compares the stored
 * longitude with the current one and triggers the same refresh when it changed. The adapter shows
 * a single footer row while mData is empty.
 */
package com.valterix.waimai.fragm;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.baidu.mapapi.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.valterix.waimai.act.ActHome;
import com.valterix.waimai.act.ActMenu;
import com.valterix.waimai.act.ActNearbyRestaurants;
import com.valterix.waimai.act.ActSellerSettledDown;
import com.valterix.waimai.custom.SGLocation;
import com.valterix.waimai.custom.ViewHolder;
import com.valterix.waimai.template.TempFragment;
import com.valterix.waimai.util.AdvertisementUtil;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.LoadingUtil;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmHome extends TempFragment implements OnClickListener {
	
	private ListView mListView;
	public HomeAdapter mAdapter;
	private PullToRefreshListView mPullToRefreshListView;
	public List<Map<String, Object>> mData;
	/**
	 * Tag values for the six category buttons, by index: button sg_home_menuN gets types[N-1], and
	 * onClick passes it on as the "type" extra.
	 */
	private static final String[] types = { "1", "2", "3", "4", "5", "6" };
	private LoadingUtil loadingUtil;
	private LinearLayout mAdContainer;
	private LinearLayout mHeaderLayout;
	private DisplayImageOptions options;
	private AdvertisementUtil mAdvertisementUtil;
	/**
	 * Set in init and updated only in onResume when non-zero, so a zero longitude at init turns
	 * off the location-change reload.
	 */
	private double lng;//记录当前使用位置信息
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The image options are shared by the featured logos and the list rows; RGB_565 uses two
		// bytes per pixel instead of four.
		super.onActivityCreated(savedInstanceState);
		
		//@formatter:off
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
		//@formatter:on
		
		init();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in the inherited containerView field; LoadingUtil is later given this same view.
		containerView = inflater.inflate(R.layout.sg_fragm_home, null);
		return containerView;
	}
	
	/**
	 * Zero-based page index sent to the server with pagenum rows per page; changed by the refresh,
	 * last-item and failure paths.
	 */
	private int page = 0;
	private int pagenum = 10;
	/**
	 * Cast in init, so the hosting activity must be an ActHome or init throws ClassCastException.
	 */
	private ActHome act = null;
	
	@Override
	protected void init() {
		act = (ActHome) getAct();
		// Element 0 of the returned array is kept, the same element onResume compares against.
		lng = SGLocation.getLngAndLat(getActivity())[0];
		
		// The header must exist before it is added to the list and before mAdContainer is resized
		// below.
		initHeader();
		mPullToRefreshListView = fv(R.id.home_pull_refresh_list);
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListenerImpl());
		mPullToRefreshListView
				.setOnLastItemVisibleListener(new OnLastItemVisibleListenerImpl());
		
		String label = DateUtils.formatDateTime(getAct()
				.getApplicationContext(), System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		mPullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
				label);
		
		mListView = mPullToRefreshListView.getRefreshableView();
		// The header is added before setAdapter, which older ListView versions require.
		mListView.addHeaderView(mHeaderLayout);
		
		// The ad height is 28% of the screen minus the status bar and 110dp; e.g. 1920 - 75 - 330
		// (110dp at density 3) = 1515, and 1515 * 28 / 100 = 424 px with integer division.
		int status = Utils.getStatusHeight(getActivity());
		int tab = Utils.getDip(getActivity(), 110);
		int height = getScreenHeight() - status - tab;
		int adHeight = height * 28 / 100;
		mAdContainer.getLayoutParams().height = adHeight;
		
		mData = new ArrayList<Map<String, Object>>();
		// Ids are looked up by name, so index i pairs sg_home_menu(i+1) with types[i]; onClick
		// reads that tag back.
		for (int i = 0; i < types.length; i++) {
			int id = getResources().getIdentifier("sg_home_menu" + (i + 1),
					"id", getActivity().getPackageName());
			aq.id(id).tag(types[i]).clicked(this);
		}
		
		// Until loadFeatureData fills them, the four recommended slots open ActSellerSettledDown;
		// loadFeatureData sets its own listener on each slot it fills.
		for (int i = 0; i < 4; i++) {
			int id = getResources().getIdentifier(
					"sg_home_recomm_btn" + (i + 1), "id",
					getActivity().getPackageName());
			aq.id(id).clicked(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					skipPage(ActSellerSettledDown.class);
				}
			});
		}
		
		// The adapter reads mData, so mData must be created first, as it is above.
		mAdapter = new HomeAdapter();
		mListView.setAdapter(mAdapter);
		// Created last, yet the refresh and last-item listeners registered earlier dereference
		// loadingUtil, so they rely on not firing before init returns.
		loadingUtil = new LoadingUtil(getActivity(), containerView);
	}
	
	private void initHeader() {
		mHeaderLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.sg_fragm_home_header, null);
		mAdContainer = fv(mHeaderLayout, R.id.home_ad_layout);
		// Inflating with a null parent leaves the header without layout params, so full-width
		// AbsListView params, the kind ListView children use, are set here.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mHeaderLayout.setLayoutParams(params);
		
		mAdvertisementUtil = new AdvertisementUtil(getActivity(), mHeaderLayout);
		mAdvertisementUtil.loadAdData();
		
		// 首页的头部ViewPager添加到IngoredViewPager中
		if (act != null) {
			try {
				// act was assigned in init just before this call; any exception is only printed,
				// so the rest of the header is still set up.
				act.getIgnoredViewPager().addmIgnoredViews(
						mAdvertisementUtil.getViewPager());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the six category buttons use this listener; each tag holds its types entry.
		switch (v.getId()) {
			case R.id.sg_home_menu1:
			case R.id.sg_home_menu2:
			case R.id.sg_home_menu3:
			case R.id.sg_home_menu4:
			case R.id.sg_home_menu5:
			case R.id.sg_home_menu6:
				skipPage(ActNearbyRestaurants.class, "type", v.getTag()
						.toString());
				break;
		}
	}
	
	/**
	 * 当切换位置时，重新加载数据
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Only a changed, non-zero longitude reloads the featured slots and starts a full list
		// refresh.
		if(lng!=0 && lng != SGLocation.getLngAndLat(getActivity())[0]) {
			lng = SGLocation.getLngAndLat(getActivity())[0];
			loadFeatureData();
			startRefresh();
		}
	}
	
	public void startRefresh() {
		// Puts the pull view into its refreshing state without a pull gesture.
		mPullToRefreshListView.setmState(PullToRefreshBase.State.REFRESHING);
		mPullToRefreshListView.onRefreshing(true);
	}
	
	private void loadFeatureData() {
		String url = Const.URL_SUFFIX_INDEX + "&c=company&f=feature";
		
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// A null object means the request or JSON parsing failed.
				if (object == null) {
					toast_net_error();
				} else {
					try {
						// Any missing key throws JSONException, caught below, which also skips the
						// remaining slots.
						String code = object.getString("code");
						String msg = object.getString("msg");
						if (!"1".equals(code)) {
							toast(msg);
						} else {
							JSONArray result = object.getJSONArray("result");
							int colors[] = { Color.parseColor("#CD1203"), Color
									.parseColor("#26992E"), Color
									.parseColor("#F17201"), Color
									.parseColor("#26992E") };
							
							for (int i = 0; i < result.length(); i++) {
								// Only four slot id sets and four colors exist, so extra results
								// are ignored; index 4 would overflow colors.
								if (i >= 4) {
									break;
								}
								JSONObject jsonObj = result.getJSONObject(i);
								
								String logo = Const.URL_SEPARATOR
										+ jsonObj.getString("logo");
								
								String companyname = jsonObj
										.getString("companyname");
								final String userid = jsonObj
										.getString("userid");
								String announcement = jsonObj
										.getString("announcement");
								// An empty announcement is replaced with placeholder text.
								if (TextUtils.isEmpty(announcement)) {
									announcement = "暂无公告";
								}
								
								// Slot views are found by name with the 1-based suffix i + 1,
								// matching the ids wired in init.
								int btnId = getResources().getIdentifier(
										"sg_home_recomm_btn" + (i + 1), "id",
										getActivity().getPackageName());
								int logoId = getResources().getIdentifier(
										"sg_home_recomm_img" + (i + 1), "id",
										getActivity().getPackageName());
								int titleId = getResources().getIdentifier(
										"sg_home_recomm_title" + (i + 1), "id",
										getActivity().getPackageName());
								int descId = getResources().getIdentifier(
										"sg_home_recomm_cont" + (i + 1), "id",
										getActivity().getPackageName());
								
								View rIcon = fv(mHeaderLayout, btnId);
								ImageView iv = fv(mHeaderLayout,
										logoId);
								TextView tv = fv(mHeaderLayout,
										titleId);
								TextView desc = fv(mHeaderLayout,
										descId);
								tv.setText(companyname);
								tv.setTextColor(colors[i]);
								desc.setText(announcement);
								rIcon.setTag(userid);
								
								ImageLoader.getInstance().displayImage(logo,
										iv, options);
								// The whole featured JSON object goes to ActMenu as extras, with
								// "from" set to "0"; list rows send only userid and "from".
								final Bundle extras = Utils
										.createBundleFromJSONObject(jsonObj);
								extras.putString("from", "0");
								rIcon.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										skipPage(ActMenu.class, extras);
									}
								});
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private void loadData() {
		// The URL is built from this LatLng and the current page, e.g. page 2 and pagenum 10 give
		// "&page=2&pagenum=10".
		LatLng latLng = Utils.desLatLng(getActivity());
		String url = Const.URL_SUFFIX_INDEX
				+ String.format(
						"&c=company&lng=%s&lat=%s&page=%d&pagenum=%d",
						Double.toString(latLng.longitude),
						Double.toString(latLng.latitude), page, pagenum);
		
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// Both indicators are stopped before the result is checked, so they end on errors
				// too.
				mPullToRefreshListView.onRefreshComplete();
				loadingUtil.hide();
				if (object == null) {
					// The failed page is asked for again at the next scroll to the end.
					if (page > 0) {
						page--;
					}
					toast_net_error();
				} else {
					try {
						String code = object.getString("code");
						String msg = object.getString("msg");
						if ("1".equals(code)) {
							JSONArray result = object.getJSONArray("result");
							// The toast is gated on loadingUtil's enable flag, which onRefresh
							// clears, so "no more data" appears once per refresh cycle.
							if (result.length() == 0
									&& !loadingUtil.isEnable()) {
								loadingUtil.setEnable(true);
								toast("暂无更多数据");
							}
							// An empty page is asked for again, not the one after it.
							if (result.length() == 0 && page > 0) {
								page--;
							}
							for (int i = 0; i < result.length(); i++) {
								JSONObject item = result.getJSONObject(i);
								Map<String, Object> map = Utils
										.createMapFromJsonObject(item);
								
								// 活动数据
								List<Map<String, String>> actData = new ArrayList<Map<String, String>>();
								// createMapFromJsonObject leaves "huodong" as a JSONArray; it is
								// replaced below by a list of string maps, the type getViewBody
								// casts to.
								JSONArray activity = (JSONArray) map
										.get("huodong");
								for (int j = 0; j < activity.length(); j++) {
									// 得到一个活动数据
									JSONObject actItem = activity
											.getJSONObject(j);
									// 使用map元素存储活动数据
									Map<String, String> actMap = Utils
											.createMapFromJsonObject(actItem);
									// 添加进活动数据集合
									actData.add(actMap);
									
								}
								map.put("huodong", actData);
								// Rows are appended, so pages accumulate until the next refresh
								// clears mData.
								mData.add(map);
							}
							
							mAdapter.notifyDataSetChanged();
						} else {
							toast(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private class OnRefreshListenerImpl implements
			OnRefreshListener<ListView> {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getAct()
					.getApplicationContext(), System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			// While a next-page load shows the footer, the pull is ended at once, so two loads
			// don't append to mData together.
			if (loadingUtil.isShowing()) {
				refreshView.onRefreshComplete();
			} else {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// The order matters: the flag is reset, the list is emptied and page set to 0, and
				// the adapter is notified so the single footer row shows before new data arrives.
				loadingUtil.setEnable(false);
				mData.clear();
				page = 0;
				mAdapter.notifyDataSetChanged();
				loadFeatureData();
				loadData();
			}
		}
	}
	
	private class OnLastItemVisibleListenerImpl implements
			OnLastItemVisibleListener {
		@Override
		public void onLastItemVisible() {
			// Guarded by isShowing, so only one next-page request runs at a time; the footer is
			// hidden again in loadData's callback.
			if (!loadingUtil.isShowing()) {
				loadingUtil.show();
				loadingUtil.post(new Runnable() {
					@Override
					public void run() {
						// page is incremented inside the posted Runnable, just before loadData
						// reads it.
						page++;
						loadData();
					}
				});
			}
		}
	}
	
	public class HomeAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// An empty list still reports one row, the footer placeholder.
			return mData.size() == 0 ? 1 : mData.size();
		}
		
		@Override
		public Object getItem(int position) {
			return mData.get(position);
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
			// The type depends on the list size, not the position: 0 for the empty placeholder, 1
			// for every restaurant row.
			return mData.size() <= 0 ? 0 : 1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			int type = getItemViewType(position);
			// ListView recycles views per type, so a recycled view already has the right layout;
			// type 0 needs no binding.
			if (convertView == null) {
				switch (type) {
					case 1:
						v = getLayoutInflater().inflate(R.layout.sg_item_home,
								null);
						getViewBody(v, position);
						break;
					case 0:
						v = getLayoutInflater().inflate(
								R.layout.sg_fragm_home_footer, null);
						break;
				}
			} else {
				v = convertView;
				switch (type) {
					case 0:
						break;
					case 1:
						getViewBody(v, position);
						break;
				}
			}
			return v;
		}
		
		/**
		 * 获取Item的Body。
		 * @param v
		 * @param position
		 */
		private void getViewBody(View v, final int position) {
			ImageView mImageView = ViewHolder.get(v,
					R.id.home_item_logo);
			TextView mTitleView = (TextView) ViewHolder
					.get(v, R.id.home_item_name);
			TextView mStateView = ViewHolder.get(v,
					R.id.home_item_state);
			RatingBar mRatingBar = ViewHolder.get(v,
					R.id.home_item_rating);
			TextView mPromptView = ViewHolder.get(v,
					R.id.home_item_prompt);
			View mLineView = ViewHolder.get(v, R.id.home_item_line);
			TextView mFuView = ViewHolder.get(v, R.id.home_item_fu);
			LinearLayout detailContainer = ViewHolder.get(v,
					R.id.home_detaile_container);
			LinearLayout acceptContainer = ViewHolder.get(v,
					R.id.home_accept);
			TextView isAcceptTimeView = ViewHolder.get(v,
					R.id.home_distributiontime);
			RelativeLayout ratingBarContainer = (RelativeLayout) ViewHolder
					.get(v, R.id.home_item_ratingbar_container);
			TextView qsView = ViewHolder.get(v, R.id.home_item_qs);
			TextView ticketView = ViewHolder.get(v,
					R.id.home_item_piao);
			TextView isDistributionView = ViewHolder.get(v,
					R.id.home_item_isdistribution);
			final LinearLayout actContainer = ViewHolder.get(v,
					R.id.home_actcontainer);
			final LinearLayout arrowContainer = ViewHolder.get(
					v, R.id.home_arrow_up);
			
			// 从总数据源中获取数据。
			final String userid = mData.get(position).get("userid").toString();// 用户id
			String catid = mData.get(position).get("catid").toString();// 商家类型
			String companyname = mData.get(position).get("companyname")
					.toString();// 商家名称
			String business = mData.get(position).get("business").toString();// 营业状态
			String sendprice = mData.get(position).get("sendprice").toString();// 配送价格
			String star1 = mData.get(position).get("star1").toString();// 商家星级
			String logo = mData.get(position).get("logo").toString();// 商家logo
			View underline = ViewHolder.get(v, R.id.home_actunderline);
			String distance = mData.get(position).get("mi").toString();
			String qsPrice = mData.get(position).get("prices").toString();
			String ticket = mData.get(position).get("ticket").toString();
			String isDistribution = mData.get(position).get("is_send")
					.toString();
			String totime = mData.get(position).get("totime").toString();
			
			// An empty logo becomes null, which the image options render as ic_empty.
			if ("".equals(logo)) {
				logo = null;
			} else {
				logo = Const.URL_SEPARATOR + logo;
			}
			
			// An empty star1 becomes "0" so Float.parseFloat below does not throw on "".
			if ("".equals(star1)) {
				star1 = "0";
			}
			
			// An empty sendprice becomes "0", which selects the shorter prompt text further down.
			if ("".equals(sendprice)) {
				sendprice = "0";
			}
			
			// Only the value "0" hides the ticket and delivery badges; any other value, even
			// empty, shows them.
			if ("0".equals(ticket)) {
				ticket = "false";
			} else {
				ticket = "true";
			}
			if ("0".equals(isDistribution)) {
				isDistribution = "false";
			} else {
				isDistribution = "true";
			}
			
			ticketView.setVisibility(("false".equals(ticket)) ? View.GONE
					: View.VISIBLE);
			isDistributionView
					.setVisibility(("false".equals(isDistribution)) ? View.GONE
							: View.VISIBLE);
			qsView.setText("￥" + qsPrice);
			
			/*
			 * 处理活动部分！
			 */
			@SuppressWarnings("unchecked")
			final List<Map<String, String>> actData = (List<Map<String, String>>) mData
					.get(position).get("huodong");
			
			// 如果有活动，就加载布局文件，没有则不加载
			if (actData.size() > 0) {
				detailContainer.setVisibility(View.VISIBLE);
			} else {
				detailContainer.setVisibility(View.GONE);
			}
			
			// 如果加载了布局文件，则显示一个向上的箭头
			if (actContainer.isShown()) {
				arrowContainer.setVisibility(View.VISIBLE);
			} else {
				arrowContainer.setVisibility(View.GONE);
			}
			// A recycled row still holds the previous restaurant's activity views, so they are
			// cleared before adding this row's.
			actContainer.removeAllViews();
			for (int i = 0; i < actData.size(); i++) {
				View actView = getLayoutInflater().inflate(
						R.layout.sg_item_nearby_act, null);
				TextView beformtimebuyTV = ViewHolder.get(actView,
						R.id.home_beformtimebuy);
				TextView actTypeTV = ViewHolder.get(actView,
						R.id.home_acttype);
				String actType = actData.get(i).get("hd_type");
				// Type codes 1, 3 and 5, 2 and 4, and 6 map to three labels; any other code is
				// shown as received.
				if ("1".equals(actType) || "3".equals(actType)
						|| "5".equals(actType)) {// 减
					actType = "减";
				} else if ("2".equals(actType) || "4".equals(actType)) {// 赠
					actType = "赠";
				} else if ("6".equals(actType)) {// 限
					actType = "限";
				}
				beformtimebuyTV.setText(actData.get(i).get("content"));
				actTypeTV.setText(actType);
				actContainer.addView(actView);
			}
			int actContainerVisibility = View.GONE;// 活动列表
			int detailContainerVisibility = View.GONE;// 详细
			int underlineVisibility = View.GONE;// 底线
			boolean actContainerEnabled = false;
			// One activity is shown inline with no expander; two or more stay collapsed behind
			// detailContainer until tapped; none hides all three. This overrides the
			// detailContainer visibility set above.
			if (actData.size() == 1) {
				actContainerVisibility = View.VISIBLE;
				detailContainerVisibility = View.GONE;
				underlineVisibility = View.VISIBLE;
				actContainerEnabled = false;
			} else if (actData.size() > 1) {
				actContainerVisibility = View.GONE;
				detailContainerVisibility = View.VISIBLE;
				underlineVisibility = View.VISIBLE;
				actContainerEnabled = true;
			} else {
				actContainerVisibility = View.GONE;
				detailContainerVisibility = View.GONE;
				underlineVisibility = View.GONE;
				actContainerEnabled = true;
			}
			actContainer.setVisibility(actContainerVisibility);
			detailContainer.setVisibility(detailContainerVisibility);
			underline.setVisibility(underlineVisibility);
			actContainer.setEnabled(actContainerEnabled);
			// Tapping the open list or the arrow collapses it; tapping detailContainer opens both
			// again.
			actContainer.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					actContainer.setVisibility(View.GONE);
					arrowContainer.setVisibility(View.GONE);
				}
			});
			
			arrowContainer.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					actContainer.setVisibility(View.GONE);
					arrowContainer.setVisibility(View.GONE);
				}
			});
			
			detailContainer.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					actContainer.setVisibility(View.VISIBLE);
					arrowContainer.setVisibility(View.VISIBLE);
				}
			});
			
			String isAccept = mData.get(position).get("send_start").toString();
			String acceptTime = mData.get(position).get("send_time_start")
					.toString();
			isAcceptTimeView.setText(acceptTime + "开始配送");
			// send_start "0" shows the rating area; any other value replaces it with the delivery
			// start time.
			if ("0".equals(isAccept)) {
				acceptContainer.setVisibility(View.GONE);
				ratingBarContainer.setVisibility(View.VISIBLE);
			} else {
				acceptContainer.setVisibility(View.VISIBLE);
				ratingBarContainer.setVisibility(View.GONE);
			}
			
			ImageLoader.getInstance().displayImage(logo, mImageView, options);
			
			if ("0".equals(sendprice)) {
				// e.g. totime "1", mi "500", sendprice "3" gives "1小时/500米/配送费3元"; a zero fee
				// drops the last part.
				mPromptView.setText(totime + "小时/" + distance + "米");
			} else {
				mPromptView.setText(totime + "小时/" + distance + "米/配送费"
						+ sendprice + "元");
			}
			
			mTitleView.setText(companyname);
			mStateView.setText(business);
			// Only the exact status "营业中" shows the rating bar; any other status shows its text
			// instead.
			if ("营业中".equals(business)) {
				mStateView.setVisibility(View.GONE);
				mRatingBar.setVisibility(View.VISIBLE);
			} else {
				mStateView.setVisibility(View.VISIBLE);
				mRatingBar.setVisibility(View.GONE);
			}
			
			float r = Float.parseFloat(star1);// star:"3"
			mRatingBar.setRating(r);
			
			// Only catid "2" shows the mFuView badge.
			if ("2".equals(catid)) {
				mFuView.setVisibility(View.VISIBLE);
			} else {
				mFuView.setVisibility(View.GONE);
			}
			
			// The last row hides its divider line.
			if (position == mData.size() - 1) {
				mLineView.setVisibility(View.GONE);
			} else {
				mLineView.setVisibility(View.VISIBLE);
			}
			
			// The click reads mData by the captured position when tapped, and sends only userid
			// and "from" to ActMenu.
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle extras = new Bundle();
					extras.putString("userid", mData.get(position).get("userid")
							.toString());
					extras.putString("from", "0");
					skipPage(ActMenu.class, extras);
				}
			});
		}
	}
	
}
