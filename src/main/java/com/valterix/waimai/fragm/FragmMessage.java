/*
 * Shows a paged list of push messages for the logged-in user, fetched as JSON over HTTP and bound
 * to rows by an inner adapter that reads the shared data list. refreshLayoutState runs on every
 * resume and either shows a login prompt or, when the list is empty, starts a pull-to-refresh that
 * resets to page 0 and reloads. Scrolling to the last row asks for the next page. The isLoad flag
 * gates paging: each response sets it, and it is cleared when a page request starts or when an
 * empty page follows existing rows. Tapping a row copies its fields into a detail panel, which the
 * close image hides.
 */
package com.valterix.waimai.fragm;

import android.graphics.Bitmap;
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
import com.valterix.waimai.act.ActLogin;
import com.valterix.waimai.template.TempFragment;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmMessage extends TempFragment implements View.OnClickListener{

	/**
	 * Stays false until the first response arrives, so a last-row event before then asks for
	 * nothing.
	 */
	private boolean isLoad = false;
	/**
	 * Zero-based page index sent as the page parameter; pageNum is the number of rows asked for
	 * per request.
	 */
	private int page = 0;
	private int pageNum = 30;
	/**
	 * One map per JSON object of the result array; the adapter reads the keys type, map, title,
	 * datatime and content from it.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String,Object>>();
	private PullToRefreshListView mPullToRefreshListView;
	private ListView messageListView;
	private MessageAdapter adapter;
	private DisplayImageOptions options;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		containerView = inflater.inflate(R.layout.sg_fragm_message, null);
		return containerView;
	}

	@Override
	protected void init() {
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub) // 设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.ic_empty)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.ic_error) // 设置图片加载/解码过程中错误时候显示的图片
				.resetViewBeforeLoading(true) // 设置图片在下载前是否重置，复位
				.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.imageScaleType(ImageScaleType.EXACTLY)// 设置图片以如何的编码方式显示
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.displayer(new SimpleBitmapDisplayer()) // 图片加载好后直接显示
				.build();// 构建完成
		
		mPullToRefreshListView = fv(R.id.message_pull_refresh_list);
		messageListView = mPullToRefreshListView.getRefreshableView();
		String label = DateUtils.formatDateTime(getAct()
				.getApplicationContext(), System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);

		// Update the LastUpdatedLabel
		mPullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		// 下拉刷新时触发数据刷新方法
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils
								.formatDateTime(
										getAct().getApplicationContext(),
										System.currentTimeMillis(),
										DateUtils.FORMAT_SHOW_TIME
												| DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);

						// Resetting to the first page and clearing the rows before the request
						// keeps a refresh from appending to the old list. The list is told at once,
						// as the request may fail and leave the rows cleared.
						page = 0;
						data.clear();
						adapter.notifyDataSetChanged();
						getData();
					}

				});// 因为ListView中添加了滑动到底部的动作，所以当ListView滑动到底部时触发该方法
		mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Clearing isLoad before the request means repeated last-row events during one
				// load add nothing; page goes from 2 to 3 only on the first event after page 2 has
				// answered.
				if (isLoad) {
					isLoad = false;
					page++;
					// 将加载提示栏可见
					showLoadLayout(View.VISIBLE);

					getData();
				}
			}
			
		});
		
		// Without a user id, only the login prompt is shown; with one, onResume loads the first page.
		if(TextUtils.isEmpty(sg.id)){
			aq.id(R.id.message_not_login).visible();
		}
		
		adapter = new MessageAdapter();
		messageListView.setAdapter(adapter);
		
		// All three clickable views share onClick, which tells them apart by id.
		aq.id(R.id.message_detail_close_img).clicked(this);
		aq.id(R.id.message_nodata_container).clicked(this);
		aq.id(R.id.message_not_login).clicked(this);
	}
	
	private void firstGetData() {
		// Posted on the list view with a 500 ms delay, so the refreshing state is set on the UI
		// thread after that delay.
		messageListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshListView.setmState(PullToRefreshBase.State.REFRESHING);
				mPullToRefreshListView.onRefreshing(true);
			}
		}, 500);
	}

	/**  
	 * 获取消息数据<br>
	 *
	 */
	private void getData() {
		String Url = Const.URL_SUFFIX_INDEX
				+ "&c=mall&f=push_news&userid=%s&page=%s&pagenum=%s";
		// For example, page 2 with pageNum 30 fills in page=2&pagenum=30 after the user id.
		Url = String.format(Url, sg.id, page, pageNum);
		// The page number is captured at send time because a refresh or scroll can change page
		// before the callback runs.
		final int asked = page;
		aq.ajax(Url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// Every response, including a failed one, ends the refresh header and re-enables
				// paging.
				mPullToRefreshListView.onRefreshComplete();
				isLoad = true;
				if (isShowLoadLayout()) {
					showLoadLayout(View.GONE);
				}

				if (json == null) {
					// The failed page is asked for again at the next scroll to the end.
					if (page > 0) {
						page--;
					}
					toast_net_error();
					return;
				}
				try {
					String code = json.getString("code");
					// Any code other than "0" is treated as success; "0" shows the server's msg
					// and leaves the rows unchanged.
					if (!"0".equals(code)) {
						JSONArray resultArray = json.getJSONArray("result");
						// A first page replaces the rows: selecting the tab before the load on
						// resume has answered asks for it twice.
						if (asked == 0) {
							data.clear();
						}
						for (int i = 0; i < resultArray.length(); i++) {
							JSONObject jo = resultArray
									.getJSONObject(i);
							Map<String, Object> map = Utils
									.createMapFromJsonObject(jo);
							data.add(map);
						}
						
						// The no-data panel shows only when no rows remain after merging, and
						// tapping it starts a new first-page load.
						if (data.size() > 0) {
							aq.id(R.id.message_nodata_container).gone();
						} else {
							aq.id(R.id.message_nodata_container).visible();
						}

						// An empty page after existing rows marks the end and keeps paging off
						// until a refresh sets page back to 0. An empty page with no rows leaves
						// paging on.
						if (resultArray.length() <= 0 && data.size() > 0) {
							toast("以上是所有数据");
							isLoad = false;
						}
						adapter.notifyDataSetChanged();
					} else {
						toast(json.getString("msg"));
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}
	
	/**
	 * Without a user id, the rows and page are dropped. With one, it loads only when the list is
	 * empty, so returning to the fragment keeps the rows already loaded.
	 */
	public void refreshLayoutState() {
		if (TextUtils.isEmpty(sg.id)) {
			aq.id(R.id.message_not_login).visible();
			page = 0;
			data.clear();
			adapter.notifyDataSetChanged();
		} else {
			aq.id(R.id.message_not_login).gone();
			if (data.size() <= 0) {
				firstGetData();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refreshLayoutState();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.message_detail_close_img:
			aq.id(R.id.message_detail_container).gone();
			break;
		case R.id.message_nodata_container:
		    firstGetData();
			break;
		case R.id.message_not_login:
			skipPage(ActLogin.class);
			break;
		}
	}
	
	private void showLoadLayout(int visiblity) {
		// Fades in for VISIBLE and out for anything else, over 500 ms. setFillAfter keeps the
		// final alpha after the animation ends.
		if (visiblity == View.VISIBLE) {
			alphaAnimation = new AlphaAnimation(0, 1);
		} else {
			alphaAnimation = new AlphaAnimation(1, 0);
		}

		alphaAnimation.setFillAfter(true);
		alphaAnimation.setDuration(500);
		aq.id(R.id.loading_view).animate(alphaAnimation).visibility(visiblity);
	}

	private boolean isShowLoadLayout() {
		// isShown is true only when the loading view and all of its ancestors are visible.
		return aq.id(R.id.loading_view).getView().isShown();
	}
	
	/**
	 * Shared by showLoadLayout, which replaces it on each call.
	 */
	AlphaAnimation alphaAnimation;
	
	/**  
	 * 消息适配器<br>
	 * 
	 */
	private class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row map; callers needing the row read data directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every field, including the type mark's visibility, is
			// set again on each bind.
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.sg_item_message, null);
			}
			
			final ImageView logoView = fv(convertView, R.id.message_item_logo);//消息图标
			final TextView nameView = fv(convertView, R.id.message_title);//标题
			final TextView dateView = fv(convertView, R.id.message_date);//时间
			final TextView contView = fv(convertView, R.id.message_cont);//内容
			final TextView typeView = fv(convertView, R.id.message_type);//类型标记
			
			//类型为1时显示类型标记
			String type = data.get(position).get("type").toString();
			if("1".equals(type)){
				typeView.setVisibility(View.VISIBLE);
			}else{
				typeView.setVisibility(View.GONE);
			}
			
			String img = null;
			// An empty map value leaves img null, which shows the ic_empty image set in options; a
			// value such as "a.png" becomes Const.URL_SEPARATOR followed by "a.png".
			if(!TextUtils.isEmpty(data.get(position).get("map").toString())){
				img = Const.URL_SEPARATOR+data.get(position).get("map").toString();
			}
			ImageLoader.getInstance().displayImage(img, logoView, options);
			
			nameView.setText(data.get(position).get("title").toString());//标题
			dateView.setText(data.get(position).get("datatime").toString());//日期
			contView.setText(data.get(position).get("content").toString());//内容

			// The listener is replaced on every bind, so a recycled view opens the row it
			// currently shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					aq.id(R.id.message_detail_container).visible();
					aq.id(R.id.message_detail_title).text(data.get(position).get("title").toString());
					aq.id(R.id.message_detail_cont).text(data.get(position).get("content").toString());
					aq.id(R.id.message_detail_date).text(data.get(position).get("datatime").toString());
				}
			});
			
			return convertView;
		}
	}

}
