/*
 * Paged history of the user's draws in a PullToRefreshListView. Pulling down resets page to 0,
 * clears data and fetches again. Reaching the last item fetches the next page only when isLoad is
 * true. Each reply appends its rows to data and notifies MyAdapter, which renders each map with a
 * win or lose badge. The first load comes from firstGetData, which puts the list into its
 * refreshing state 500 ms after init.
 */
package com.valterix.waimai.act;

import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActLuckDrawHistory extends TempBaseActivity {

	private MyAdapter adapter;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView lisiView;
	AlphaAnimation alphaAnimation;

	/**
	 * Paging gate. It is false until the first reply arrives, false while a next-page request is
	 * in flight, and false again once the server has no more rows. This stops last-item events
	 * from sending overlapping or useless requests.
	 */
	private boolean isLoad = false;
	/**
	 * Zero-based page index sent in the URL; pageNum rows are asked for per page.
	 */
	private int page = 0;
	private int pageNum = 10;

	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();

	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_luckdrawhistory);
		mPullToRefreshListView = fv(R.id.luvkdraw_historylist);
		lisiView = mPullToRefreshListView.getRefreshableView();
		String label = DateUtils.formatDateTime(getApplicationContext(),
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		mPullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
				label);
		mPullToRefreshListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils
								.formatDateTime(getApplicationContext(),
										System.currentTimeMillis(),
										DateUtils.FORMAT_SHOW_TIME
												| DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// Page, data and the adapter are reset before the request, so the list
						// empties at once and old pages cannot mix with the new first page.
						page = 0;
						data.clear();
						adapter.notifyDataSetChanged();
						getData();
					}
				});
		mPullToRefreshListView
				.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// Clearing isLoad before the request means repeated last-item events while
						// this page loads are ignored until the callback sets it back.
						if (isLoad) {
							isLoad = false;
							page++;
							showLoadLayout(View.VISIBLE);
							getData();
						}
					}
				});
		// firstGetData only posts a delayed task, so the adapter below is in place before the
		// refresh listener can call getData and notify it.
		firstGetData();
		adapter = new MyAdapter();
		lisiView.setAdapter(adapter);
	}

	private void getData() {
		String url = String.format(Const.URL_SUFFIX_INDEX
				+ "&c=index&f=history&userid=%s&page=%s&pagenum=%s", sg.id,
				page, pageNum);
		aq.progress(Utils.createLoadingDialog(this)).ajax(url,
				JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject ob,
							AjaxStatus status) {
						// This runs for every reply, including failures, so the pull header always
						// collapses. isLoad becomes true even on failure, so scrolling to the end
						// retries.
						mPullToRefreshListView.onRefreshComplete();
						isLoad = true;
						if (isShowLoadLayout()) {
							showLoadLayout(View.GONE);
						}
						if (null == ob) {
							// the failed page is asked for again at the next end of list
							if (page > 0) page--;
							toast_net_error();
							return;
						} else {
							try {
								String code = ob.getString("code");
								if ("1".equals(code)) {
									JSONArray array = ob.getJSONArray("result");
									for (int i = 0; i < array.length(); i++) {
										JSONObject obb = array.getJSONObject(i);
										Map<String, String> map = Utils
												.createMapFromJsonObject(obb);
										data.add(map);
									}
									// An empty page after earlier rows marks the end, so paging
									// stops. An empty first page shows no message and leaves
									// isLoad true.
									if (array.length() <= 0 && data.size() > 0) {
										toast("以上是所有数据");
										isLoad = false;
									}
									adapter.notifyDataSetChanged();
								} else {
									// A non-success code counts as the end of the list when rows
									// already exist, and as a failure when the list is empty.
									if (data.size() > 0) {
										toast("以上是所有数据");
										isLoad = false;
									} else {
										toast("获取数据失败");
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row map, so callers needing row data must read data
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Recycled rows are reused, and every text and the status background are set again
			// below, so no value carries over from an earlier row.
			if (v == null) {
				v = getLayoutInflater().inflate(
						R.layout.sg_item_luckdrawhistory, null);
			}
			TextView luckDrawStatusView = fv(v, R.id.join_status);
			TextView dateView = fv(v, R.id.join_date);
			TextView numberView = fv(v, R.id.join_number);
			TextView myNumberView = fv(v, R.id.join_mynumber);

			String winning = data.get(position).get("winning");
			String addtime = data.get(position).get("addtime");
			String winning_number = data.get(position).get("winning_number");
			String you_number = data.get(position).get("you_number");
			dateView.setText(addtime);
			numberView.setText("开奖序号:" + winning_number);
			myNumberView.setText("我的序号:" + you_number);
			// Only the exact value 中奖 counts as a win; any other value, including a missing key,
			// shows the not-won badge.
			if ("中奖".equals(winning)) {
				luckDrawStatusView.setText("中奖");
				luckDrawStatusView
						.setBackgroundResource(R.drawable.sg_item_luckdrawhistory_zhongjiang_bg);
			} else {
				luckDrawStatusView.setText("未中奖");
				luckDrawStatusView
						.setBackgroundResource(R.drawable.sg_item_luckdrawhistory_weizhongjiang_bg);
			}
			return v;
		}
	}

	/**
	 * A fresh alpha animation is built on each call: fade in for VISIBLE and fade out for any
	 * other value. fillAfter keeps the end alpha after the 500 ms run.
	 */
	private void showLoadLayout(int show) {
		if (show == View.VISIBLE) {
			alphaAnimation = new AlphaAnimation(0, 1);
		} else {
			alphaAnimation = new AlphaAnimation(1, 0);
		}
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setDuration(500);
		aq.id(R.id.show_layout).animate(alphaAnimation)
				.visibility(show);
	}

	private boolean isShowLoadLayout() {
		// isShown is true only when the view and all its ancestors are visible, so the footer is
		// faded out only if it is really on screen.
		return aq.id(R.id.show_layout).getView().isShown();
	}

	private void firstGetData() {
		// Nothing else in init calls getData, so the first page arrives only through this delayed
		// programmatic refresh.
		lisiView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshListView.setmState(State.REFRESHING);
				mPullToRefreshListView.onRefreshing(true);
			}
		}, 500);
	}

}
