/*
 * Lists nearby shops of one business type, taken from the intent's "type" extra, in pages
 * requested by the current coordinates. Pull-to-refresh resets to page 0, and reaching the last
 * row asks for the next page. page, isLoad and data are shared by refresh, load-more and the
 * response callback, which drops answers for a page that is no longer current. onResume reloads
 * when the stored location has changed. The adapter binds each row map to a shop row with a
 * collapsible list of activities, and a tap on a row opens that shop's menu.
 */
package com.valterix.waimai.act;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.valterix.waimai.custom.SGLocation;
import com.valterix.waimai.custom.ViewHolder;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActNearbyRestaurants extends TempBaseActivity implements
		View.OnClickListener {	
	/**
	 * Gates load-more: set true by every response to the current page, cleared while a page or a
	 * refresh is in flight and after an empty page marks the end.
	 */
	private boolean isLoad=false;
	private NearbyAdapter adapter;
	/**
	 * Indexed by type minus one: "1" gives the first title. A type outside 1 to 6 throws.
	 */
	private String[] bussinerType={"附近餐厅","时尚饮吧","生鲜超市","时令水果","特产专营","便利超市"};
	private List<Map<String, Object>> data = new ArrayList<Map<String,Object>>();
	private String type="";
	/**
	 * Pages start at 0, and each request asks for pageNum rows.
	 */
	private int page=0,pageNum=30;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView nearbyLisiView;
	private View headerView;
	private DisplayImageOptions options;
	/**
	 * Remembered so onResume can tell whether the location changed since the last load.
	 */
	private double lng=0,lat=0;
	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_nearbyrestaurants);
		initControl();
	}

	private void initControl() {
		// The intent must carry extras with a numeric "type"; otherwise this throws.
		type=getIntent().getExtras().getString("type");
		int index=Integer.parseInt(type)-1;
		title(bussinerType[index]);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.ic_empty) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.ic_error) // 设置图片加载或解码过程中发生错误显示的图片
				.resetViewBeforeLoading(true) // 设置图片在下载前是否重置，复位
				.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true) // 考虑图片的EXIF方向信息
				.displayer(new SimpleBitmapDisplayer()).build(); // 构建完成
		// The header is the only view using this activity's onClick, which opens the location
		// screen.
		headerView=getLayoutInflater().inflate(R.layout.sg_item_nearby_head, null);
		mPullToRefreshListView=fv(R.id.nearby_list);
		nearbyLisiView=mPullToRefreshListView.getRefreshableView();
		nearbyLisiView.addHeaderView(headerView);
		headerView.setOnClickListener(this);
		String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		mPullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // The page and rows are reset before the request, so a refresh replaces the list
                // instead of appending; no next page is asked for until it has come.
                page=0;isLoad=false;data.clear();adapter.notifyDataSetChanged();getData();				
			}

		});

		// isLoad is cleared at once, so repeated last-item events during one request advance page
		// only once.
		mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
					@Override
					public void onLastItemVisible() {
						if(isLoad){
							isLoad=false;
							page++;
							showLoadLayout(View.VISIBLE);
							getData();
						}
					}
		}); 	
		// initControl never calls getData directly, so the first request comes only from the
		// refresh started here. The adapter and coordinates below are set before that delayed
		// refresh runs.
		firstGetData();
		adapter=new NearbyAdapter();
		nearbyLisiView.setAdapter(adapter);
		lng=SGLocation.getLngAndLat(this)[0];
		lat=SGLocation.getLngAndLat(this)[1];
	}

	@Override
	public void onClick(View v) {
		skipPage(ActLocation.class);
	}
	/**
	 * Puts the list into its refreshing state after a 500 ms delay rather than at once.
	 */
	private void firstGetData(){
		nearbyLisiView.postDelayed(new Runnable() {
			public void run() {
				mPullToRefreshListView.setmState(PullToRefreshBase.State.REFRESHING);
				mPullToRefreshListView.onRefreshing(true);
			}
		}, 500);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The header address is rewritten on every resume, even when the coordinates are
		// unchanged.
		TextView locTv=fv(headerView, R.id.nearby_address);
		locTv.setText(SGLocation.getAddr(this));
		// Different coordinates clear the rows and restart from page 0, and then the new
		// coordinates are stored for the next comparison.
		if(lng!=SGLocation.getLngAndLat(this)[0]||lat!=SGLocation.getLngAndLat(this)[1]){
			page=0;data.clear();adapter.notifyDataSetChanged();
			firstGetData();
			lng=SGLocation.getLngAndLat(this)[0];
			lat=SGLocation.getLngAndLat(this)[1];
		}
	}
	
	/**
	 * Builds the URL from the current page, for example "&page=2&pagenum=30". That page is
	 * captured so the callback can detect that a refresh has reset page meanwhile.
	 */
	private void getData() {
		String url=Const.URL_SUFFIX_INDEX+"&c=company&f=nearby&lng="+lng+"&lat="+lat+"&type="+type+"&page="+page+"&pagenum="+pageNum;
		final int requestPage=page;
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject ob, AjaxStatus status) {
				// A page answered after a refresh has reset the page belongs to the old list, so it
				// is dropped.
				if(requestPage!=page){
					return;
				}
				// Runs for both success and failure, so the refresh header and load-more gate
				// never stay stuck.
				mPullToRefreshListView.onRefreshComplete();
				isLoad=true;
				if(isShowLoadLayout()){
					showLoadLayout(View.GONE);
				}				
				if(ob==null){
					toast("获取数据失败");
					// The failed page is asked for again on the next load-more.
					if(page>0) page--;
				}else{
					try {
						JSONArray array=ob.getJSONArray("result");
						for(int i=0;i<array.length();i++){
							JSONObject obb=array.getJSONObject(i);
							Map<String, Object> map=Utils.createMapFromJsonObject(obb);
							List<Map<String, String>> actData=new ArrayList<Map<String,String>>();
							// Each row's "huodong" JSON array is turned into a list of maps that
							// replaces it in the row map, which is the type the adapter casts it
							// to.
							JSONArray array2=(JSONArray) map.get("huodong");
							for(int j=0;j<array2.length();j++){
								JSONObject obbb=array2.getJSONObject(j);
								Map<String,String> map1=Utils.createMapFromJsonObject(obbb);
								actData.add(map1);
							}
							map.put("huodong",actData);
							data.add(map);
						}
						// An empty page after earlier rows marks the end. For example, after 90
						// rows, an empty page 3 toasts and closes load-more until the next
						// refresh. An empty first page leaves load-more open.
						if(array.length()<=0&&data.size()>0){							
							toast("以上是所有数据");
							isLoad=false;
						}
						// If parsing throws partway, the rows already added stay in data, but this
						// notify is skipped for that response.
						adapter.notifyDataSetChanged();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}			
		});
	}
	AlphaAnimation alphaAnimation;
	/**
	 * Fades the show_layout view in or out over 500 ms while setting its visibility.
	 */
	private void showLoadLayout(int show) {
		if (show == View.VISIBLE)
			alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		else
			alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setDuration(500);
		aq.id(R.id.show_layout).animate(alphaAnimation).visibility(show);
	}

	/**
	 * isShown is true only when the view and all its ancestors are visible.
	 */
	private boolean isShowLoadLayout() {
		return aq.id(R.id.show_layout).getView().isShown();
	}
	/**
	 * Reads the activity's data list directly, so every change to data is followed by
	 * notifyDataSetChanged.
	 */
	private class NearbyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return data.size();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are, so body must set every view's text and
			// visibility again.
			if(convertView==null){
				convertView=getLayoutInflater().inflate(R.layout.sg_item_home, null);
			}
			body(convertView,position);
			return convertView;
		}
		private void body(View convertView,final int position){
			ImageView mImageView=ViewHolder.get(convertView,R.id.home_item_logo);
			TextView mTitleView=ViewHolder.get(convertView,R.id.home_item_name);
			TextView mStateView=ViewHolder.get(convertView, R.id.home_item_state);
			RatingBar mRatingBar=ViewHolder.get(convertView, R.id.home_item_rating);
			TextView mPromptView=ViewHolder.get(convertView,R.id.home_item_prompt);
			TextView mFuView=ViewHolder.get(convertView,R.id.home_item_fu);
			LinearLayout acceptContainer=ViewHolder.get(convertView, R.id.home_accept);
			TextView isAcceptTimeView=ViewHolder.get(convertView, R.id.home_distributiontime);
			RelativeLayout ratingBarContainer=ViewHolder.get(convertView, R.id.home_item_ratingbar_container);
			LinearLayout detailContainer=ViewHolder.get(convertView, R.id.home_detaile_container);
			TextView actNumView=ViewHolder.get(convertView, R.id.home_item_actnum);
			View underline=ViewHolder.get(convertView, R.id.home_actunderline);
			TextView qsView=ViewHolder.get(convertView, R.id.home_item_qs);
			TextView ticketView=ViewHolder.get(convertView, R.id.home_item_piao);
			TextView isDistributionView=ViewHolder.get(convertView, R.id.home_item_isdistribution);
			final LinearLayout actContainer=ViewHolder.get(convertView, R.id.home_actcontainer);
			final LinearLayout arrowContainer=ViewHolder.get(convertView, R.id.home_arrow_up);
			String business=data.get(position).get("business").toString();
			mStateView.setText(business);
			mTitleView.setText(data.get(position).get("companyname").toString());
			String sendPrice=data.get(position).get("sendprice").toString();
			String imgUrl=data.get(position).get("logo").toString();
			String qsPrice=data.get(position).get("prices").toString();
			String distance=data.get(position).get("mi").toString();
			String ticket = data.get(position).get("ticket").toString();
			String isDistribution=data.get(position).get("is_send").toString();
			String catid=data.get(position).get("catid").toString();
			String totime=data.get(position).get("totime").toString();
			// With a fee of "0" it is left out. For example, totime "1", mi "800" and sendprice
			// "3" give "1小时/800米/配送费3元".
			if("0".equals(sendPrice)){
				mPromptView.setText(totime+"小时/"+distance+"米");
			}else{
				mPromptView.setText(totime+"小时/"+distance+"米/配送费"+sendPrice+"元");
			}
			int ticketViewVisible=View.VISIBLE;
			int isDistributionVisible=View.VISIBLE;
			if("0".equals(ticket)) ticketViewVisible=View.GONE;
			if("0".equals(isDistribution)) isDistributionVisible=View.GONE;
			if("2".equals(catid)){
				mFuView.setVisibility(View.VISIBLE);
			}else{
				mFuView.setVisibility(View.GONE);
			}
			ticketView.setVisibility(ticketViewVisible);
			isDistributionView.setVisibility(isDistributionVisible);
			qsView.setText("￥"+qsPrice);
			// star1 must parse as a float, or binding the row throws.
			mRatingBar.setRating(Float.parseFloat(data.get(position).get("star1").toString()));	
			// An empty logo becomes null, so the loader shows its empty-URI image. Otherwise the
			// path is prefixed with Const.URL_SEPARATOR.
			if("".equals(imgUrl)){
				imgUrl=null;
			}else{
				imgUrl=Const.URL_SEPARATOR+imgUrl;
			}
			final List<Map<String,String>> actData = (List<Map<String,String>>)data.get(position).get("huodong");
			int actDataNum=actData.size();
			if(actDataNum>0){
				detailContainer.setVisibility(View.VISIBLE);
			}else{
				detailContainer.setVisibility(View.GONE);
			}
			if(actContainer.isShown()){
				arrowContainer.setVisibility(View.VISIBLE);
			}else{
				arrowContainer.setVisibility(View.GONE);
			}
			// Cleared because a recycled row still holds the previous shop's activity views.
			actContainer.removeAllViews();
			for(int i=0;i<actDataNum;i++){
				View v=getLayoutInflater().inflate(R.layout.sg_item_nearby_act, null);
				TextView buyTimeView=ViewHolder.get(v,R.id.home_beformtimebuy);
				TextView actTypeView=ViewHolder.get(v,R.id.home_acttype);
				String actType=actData.get(i).get("hd_type");
				// Codes 1, 3 and 5 share one label, 2 and 4 share another, and 6 has its own. Any
				// other code is shown as its raw value.
				if("1".equals(actType)||"3".equals(actType)||"5".equals(actType)){
					actType="减";	
				}else if("2".equals(actType)||"4".equals(actType)){
					actType="赠";
				}else if("6".equals(actType)){
					actType="限";
				}
				buyTimeView.setText(actData.get(i).get("content"));
				actTypeView.setText(actType);
				actContainer.addView(v);
			}
			int actVisible=View.GONE,detailVisible=View.GONE,underlineVisible=View.GONE;
			boolean actEnabled=true;
			// With one activity it shows inline and is disabled, so a tap does not collapse it.
			// With more than one, only the count row shows until it is tapped. With none, all
			// three views are hidden.
			if(actData.size()==1){
				actVisible=View.VISIBLE;detailVisible=View.GONE;underlineVisible=View.VISIBLE;actEnabled=false;
			}else if(actData.size()>1){
				actVisible=View.GONE;detailVisible=View.VISIBLE;underlineVisible=View.VISIBLE;actEnabled=true;
			}else{
				actVisible=View.GONE;detailVisible=View.GONE;underlineVisible=View.GONE;actEnabled=true;
			}
			actContainer.setVisibility(actVisible);
			// A row is bound with its activities collapsed, so no collapse arrow shows until its
			// count row is tapped, whatever the recycled view showed.
			arrowContainer.setVisibility(View.GONE);
			detailContainer.setVisibility(detailVisible);
			actContainer.setEnabled(actEnabled);
			underline.setVisibility(underlineVisible);			
			actNumView.setText(actData.size()+"个活动");
			
			// Tapping the expanded list or its arrow collapses the list. Tapping the count row
			// expands it.
			actContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actContainer.setVisibility(View.GONE);
					arrowContainer.setVisibility(View.GONE);
				}
			});
			arrowContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actContainer.setVisibility(View.GONE);
					arrowContainer.setVisibility(View.GONE);
				}
			});
			detailContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actContainer.setVisibility(View.VISIBLE);
					arrowContainer.setVisibility(View.VISIBLE);
				}
			});
			// A shop in the "休息中" state shows that text in place of its rating.
			if("休息中".equals(business)){
				mStateView.setVisibility(View.VISIBLE);
				mRatingBar.setVisibility(View.GONE);
			}else{
				mStateView.setVisibility(View.GONE);
				mRatingBar.setVisibility(View.VISIBLE);
			}
			String isAccept=data.get(position).get("send_start").toString();
			isAcceptTimeView.setText(data.get(position).get("send_time_start").toString()+"开始配送");
			// send_start "0" shows the rating container. Any other value shows the row with the
			// delivery start time instead.
			if("0".equals(isAccept)){
				acceptContainer.setVisibility(View.GONE);
				ratingBarContainer.setVisibility(View.VISIBLE);
			}else{
				acceptContainer.setVisibility(View.VISIBLE);
				ratingBarContainer.setVisibility(View.GONE);
			}
			ImageLoader.getInstance().displayImage(imgUrl, mImageView, options);
			// Opens the menu for this row's shop, passing its userid with "from" set to "0".
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle=new Bundle();
					bundle.putString("userid", data.get(position).get("userid").toString());
					bundle.putString("from", "0");
					skipPage(ActMenu.class, bundle);
				}
			});
		}
	}

}
