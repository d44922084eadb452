/*
 * Shows the user's saved restaurants in a pull-to-refresh list that loads in pages and supports
 * opening or deleting an entry. init wires the refresh and scroll-to-end listeners, binds
 * ColleAdapter to mData and requests page 0. loadData appends each returned page to mData. A pull
 * resets page and mData before reloading, and reaching the last row bumps page. Tapping a row
 * opens ActMenu with that row's fields. Its delete control asks for confirmation and then calls
 * del, which removes the row only after the server answers code "1".
 */
package com.valterix.waimai.act;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.valterix.waimai.custom.PromptAlert;
import com.valterix.waimai.custom.ViewHolder;
import com.valterix.waimai.template.TempBaseActivity;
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

/***
 * 我的收藏 页面
 */

public class ActColle extends TempBaseActivity {
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private ColleAdapter mAdapter;
	/**
	 * Backing rows for ColleAdapter, one map per saved item built from a result array entry;
	 * loadData appends, refresh clears and del removes by index.
	 */
	private List<Map<String, String>> mData;
	private LoadingUtil loadingUtil;
	
	private DisplayImageOptions options;
	
	/**
	 * Zero-based page index sent with each list request; scrolling to the end adds one and a pull
	 * sets it back to 0, while pagenum is sent unchanged as the page size.
	 */
	private int page = 0;
	private int pagenum = 10;

	/**
	 * Logo display settings: placeholders for loading, failure and empty URI, disk caching,
	 * RGB_565 bitmaps (two bytes per pixel instead of four) and a 300 ms fade-in.
	 */
	private void inttOptions() {
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty).showImageOnLoading(R.drawable.ic_stub).showImageOnFail(R.drawable.ic_error).imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300)).build();
	}

	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_colle);

		title("我的收藏");

		inttOptions();

		mPullToRefreshListView = fv(R.id.colle_pull_refresh_list);
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListenerImpl());
		mPullToRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListenerImpl());

		// 更新时间
		String label = DateUtils.formatDateTime(getAct().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		mPullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

		mListView = mPullToRefreshListView.getRefreshableView();

		mData = new ArrayList<Map<String, String>>();

		mAdapter = new ColleAdapter();
		mListView.setAdapter(mAdapter);

		loadingUtil = new LoadingUtil(this);
		// mData and mAdapter are created above because the callback appends into mData and
		// notifies mAdapter.
		loadData();
	}
	
	private void loadData(){
		
		// With page 1 this appends "&c=company&f=collection_list&userid=<sg.id>&page=1&pagenum=10"
		// to the index URL.
		String url = Const.URL_SUFFIX_INDEX +
				String.format("&c=company&f=collection_list&userid=%s&page=%d&pagenum=%d", sg.id,page,pagenum);
		
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
			
			@Override
			public void callback(String url, JSONObject object,AjaxStatus status) {
				// Done first so the refresh header and loading indicator close on a network
				// failure, an error code or a JSON parse error alike.
				mPullToRefreshListView.onRefreshComplete();
				loadingUtil.hide();
				
				if(object == null){
					toast_net_error();
				}else{ 
					try {
						
						String code = object.getString("code");
						String msg = object.getString("msg");
						
						if("1".equals(code)){
							
							JSONArray array = object.getJSONArray("result");
							// The no-more-data toast is gated on isEnable() being false and is
							// followed by setEnable(true); a pull calls setEnable(false) again
							// before reloading.
							if (array.length() == 0 && !loadingUtil.isEnable()) {
								loadingUtil.setEnable(true);
								toast("暂无更多数据");
							}
							
							// Rows are appended rather than replaced, so successive pages
							// accumulate in order; an empty array adds nothing.
							for (int i = 0; i < array.length(); i++) {
								Map<String, String> map = Utils.createMapFromJsonObject(array.getJSONObject(i));
								mData.add(map);
							}
							
							mAdapter.notifyDataSetChanged();
							
						}else{
							toast(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}
			
		});
		
	}
	
	private class ColleAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row is rebound in full below, so every view's text, visibility and
			// listeners are reset for the new position.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.sg_item_colle, null);
			}

			ImageView mImageView = ViewHolder.get(convertView, R.id.colle_item_logo);
			TextView mNameView = ViewHolder.get(convertView, R.id.colle_item_name);
			TextView mFuView = ViewHolder.get(convertView, R.id.colle_item_fu);
			TextView mStateView = ViewHolder.get(convertView, R.id.colle_item_state);
			RatingBar mStarView = ViewHolder.get(convertView, R.id.colle_item_rating);
			TextView mPromptView = ViewHolder.get(convertView, R.id.colle_item_prompt);

			View mDelView = ViewHolder.get(convertView, R.id.colle_del);
			View mShadowView = ViewHolder.get(convertView, R.id.colle_item_white_shadow);

			String companyname = mData.get(position).get("companyname");
			String catid = mData.get(position).get("catid");
			String prices = mData.get(position).get("prices");
			String sendprice = mData.get(position).get("sendprice");
			String business = mData.get(position).get("business");
			String logo = mData.get(position).get("logo");
			String star1 = mData.get(position).get("star1");
			
			// An empty logo becomes null so the loader shows the empty-URI placeholder; otherwise
			// the relative path gets Const.URL_SEPARATOR prepended.
			if ("".equals(logo)) {
				logo = null;
			}else{
				logo = Const.URL_SEPARATOR + logo;
			}

			// Float.parseFloat("") throws NumberFormatException, so an empty rating is shown as
			// zero stars.
			if ("".equals(star1)) {
				star1 = "0";
			}
			// For prices "20" and sendprice "5" the line reads "20起送 | 5元配送".
			String prompt = String.format("%s起送 | %s元配送", prices,sendprice);

			mNameView.setText(companyname);
			mStateView.setText(business);
			mStarView.setRating(Float.parseFloat(star1));
			mPromptView.setText(prompt);

			// The overlay is hidden only when business is exactly "营业中"; any other status,
			// including null, shows it.
			if ("营业中".equals(business)) {
				mShadowView.setVisibility(View.GONE);
			}else{
				mShadowView.setVisibility(View.VISIBLE);
			}
			
			// mFuView is visible only for catid "2".
			if ("2".equals(catid)) {
				mFuView.setVisibility(View.VISIBLE);
			}else{
				mFuView.setVisibility(View.GONE);
			}
			
			ImageLoader.getInstance().displayImage(logo, mImageView,options);

			// Listeners are set on every bind so a recycled row opens or deletes the item at its
			// current position, not the one it showed before.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					skipPage(ActMenu.class, Utils.createBundle(mData.get(position)));
				}
			});

			mDelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delAlert(position);
				}
			});

			return convertView;
		}
	}

	private class OnRefreshListenerImpl implements PullToRefreshBase.OnRefreshListener<ListView> {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getAct().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

			// While a next-page load is showing its indicator the pull is closed at once, so the
			// two loads never run together.
			if (loadingUtil.isShowing()) {
				refreshView.onRefreshComplete();
			} else {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadingUtil.setEnable(false);
				// Clearing and notifying before the request empties the list at once, and page 0
				// restarts paging from the first page.
				mData.clear();
				page = 0;
				
				mAdapter.notifyDataSetChanged();
				loadData();
			}
		}
	}

	private class OnLastItemVisibleListenerImpl implements PullToRefreshBase.OnLastItemVisibleListener {
		@Override
		public void onLastItemVisible() {
			// The isShowing check stops repeated last-item events from issuing several page loads;
			// loadData's callback hides the indicator again.
			if (!loadingUtil.isShowing()) {
				loadingUtil.show();
				loadingUtil.post(new Runnable() {
					public void run() {
						// page is raised before the request, so each scroll to the end asks for
						// the following page.
						page += 1;
						loadData();
					}
				});
			}
		}
	}

	/**
	 * Only the left button, labelled "删除", has a listener; it closes the dialog and then starts
	 * the deletion for this position.
	 */
	private void delAlert(final int position) {
		final PromptAlert alert = new PromptAlert(this);
		alert.setTitle("提示");
		alert.setContent("确定删除？");
		alert.setBtnRightText("取消");
		alert.setBtnLeftText("删除");

		alert.getContView().setTextColor(Color.RED);

		alert.setOnBtnLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				alert.dismiss();
				del(position);
			}
		});
		alert.show();
	}
	
	private void del(final int position){
		// The entry's "userid" value is sent as cid alongside the current user's sg.id.
		String url = Const.URL_SUFFIX_INDEX + "&c=company&f=collection_delete&" + String.format("userid=%s&cid=%s", sg.id,mData.get(position).get("userid"));
		
		aq.progress(Utils.createLoadingDialog(this)).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){

			@Override
			public void callback(String url, JSONObject jsonObj,AjaxStatus status) {
				if(jsonObj == null){
					toast_net_error();
				}else{
					try {
						
						String code = jsonObj.getString("code");
						String msg = jsonObj.getString("msg");
						
						// The server message is shown whatever the code; the row is removed and
						// the list refreshed only on code "1".
						toast(msg);
						
						if ("1".equals(code)) {
							mData.remove(position);
							mAdapter.notifyDataSetChanged();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
	}
}
