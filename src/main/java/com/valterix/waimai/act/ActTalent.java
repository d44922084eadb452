/*
 * Lists job postings in a pull-to-refresh list. loadData fetches the job list, appends each result
 * as a map to mData and notifies TalentAdapter to redraw. A pull clears mData, resets page to 0
 * and reloads, unless loadingUtil is already showing. Tapping a row opens ActWebView with that
 * posting's detail URL built from its id.
 */
package com.valterix.waimai.act;

import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

public class ActTalent extends TempBaseActivity {

	private List<Map<String, String>> mData;
	private TalentAdapter mAdapter;
	private ListView mListView;
	private PullToRefreshListView mPullToRefreshListView;

	/**
	 * Reset to 0 on refresh. loadData reads it only to decide whether an empty result shows the
	 * no-info view.
	 */
	private int page = 0;
	private int pagenum = 10;
	private LoadingUtil loadingUtil;

	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_talent);
		title("招纳人才");

		mPullToRefreshListView = fv(R.id.talent_pull_refresh_list);
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListenerImpl());

		// The pull header's "last updated" label starts with the current date and time in
		// abbreviated form.
		String label = DateUtils.formatDateTime(getAct().getApplicationContext(), System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		mPullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		mListView = mPullToRefreshListView.getRefreshableView();
		mData = new ArrayList<Map<String, String>>();

		mAdapter = new TalentAdapter();
		mListView.setAdapter(mAdapter);
		loadingUtil = new LoadingUtil(this);
		loadData();
	}

	private void loadData() {
		String url = Const.URL_SUFFIX_INDEX + "&c=feedback&f=job";
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {

				// Ends the refresh animation first, so the header stops spinning on success,
				// failure or a null response.
				mPullToRefreshListView.onRefreshComplete();
				if (object == null) {
					toast_net_error();
				} else {
					try {
						String code = object.getString("code");
						String msg = object.getString("msg");
						if ("1".equals(code)) {
							// The no-info view is made visible, then hidden again unless the
							// result is empty on page 0. An empty first page keeps it shown, and
							// an empty later page hides it.
							aq.id(R.id.talent_notinfo).visible();
							JSONArray result = object.getJSONArray("result");

							if (result.length() == 0 && page == 0) {
								aq.id(R.id.talent_notinfo).visible();
							} else {
								aq.id(R.id.talent_notinfo).gone();
							}

							// The "no more data" toast depends on loadingUtil being disabled,
							// which a pull-to-refresh sets with setEnable(false).
							if (result.length() == 0 && !loadingUtil.isEnable()) {
								toast("暂无更多数据");
							}
							for (int i = 0; i < result.length(); i++) {
								JSONObject obb = result.getJSONObject(i);
								Map<String, String> map = Utils.createMapFromJsonObject(obb);
								mData.add(map);
							}
							// One notify after all rows are appended. Any non-"1" code instead
							// shows the server's msg, and a JSONException is only logged.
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

	private class OnLastItemVisibleListenerImpl implements
			PullToRefreshBase.OnLastItemVisibleListener {

		@Override
		public void onLastItemVisible() {
			if (!loadingUtil.isShowing()) {
				loadingUtil.show();
				loadingUtil.post(new Runnable() {
					@Override
					public void run() {
						// page is advanced inside the posted Runnable, just before loadData, after
						// the loading indicator is shown.
						page++;
						loadData();
					}
				});

			}
		}
	}

	private class OnRefreshListenerImpl implements
			PullToRefreshBase.OnRefreshListener<ListView> {

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getAct().getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);

			// While loadingUtil is showing, the pull is ended at once and no reload starts. This
			// avoids running two loads together.
			if (loadingUtil.isShowing()) {
				refreshView.onRefreshComplete();
			} else {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadingUtil.setEnable(false);
				// mData is cleared and the adapter notified before the request, so the list
				// empties immediately instead of showing stale rows.
				mData.clear();
				page = 0;
				mAdapter.notifyDataSetChanged();
				loadData();
			}

		}
	}

	private class TalentAdapter extends BaseAdapter {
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

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			// Recycled views are reused. Only a first-time row inflates the item layout.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.sg_item_talent, null);
			}
			TextView mTitleView = ViewHolder.get(convertView,
					R.id.talent_title);

			String title = mData.get(position).get("title");
			final String id = mData.get(position).get("id");

			mTitleView.setText(title);
			// A new listener is set on every bind. A recycled row therefore opens the id captured
			// for its current position, not the one it first showed.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String title = "招聘详情";
					String url = Const.URL_SUFFIX_INDEX
							+ "&c=feedback&f=job_details" + "&catid=" + id;
					skipPage(ActWebView.class, new String[] { "title", "url" },
							new String[] { title, url });
				}
			});

			return convertView;
		}
	}

}
