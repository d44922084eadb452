/*
 * Shows a paged list of gifts fetched from the server, each row opening ActGiftExchange with that
 * row's data. init builds the list, binds GiftAdapter to the shared mData list and requests page
 * 0. Every response is appended to mData. Pulling to refresh clears mData, resets page to 0 and
 * reloads. Reaching the last item shows loadingUtil and posts a page++ followed by loadData.
 * loadingUtil's showing and enabled states decide whether a new request may start and whether the
 * empty-page toast appears.
 */
package com.valterix.waimai.act;

import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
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
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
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

/**
 * 礼品列表
 */
public class ActGiftList extends TempBaseActivity {

	private ListView mListView;
	private GiftAdapter mAdapter;
	private PullToRefreshListView mPullToRefreshListView;

	private List<Map<String, String>> mData;
	private LoadingUtil loadingUtil;
	/**
	 * page is the zero-based page index sent in the query and pagenum is the page size, so the
	 * first request carries "&page=0&pagenum=10".
	 */
	private int page = 0, pagenum = 10;

	private DisplayImageOptions options;

	/**
	 * These options are applied to every thumbnail in getView: placeholder drawables for an empty
	 * URI, loading and failure, disk caching and RGB_565 bitmaps.
	 */
	private void inttOptions() {
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageOnFail(R.drawable.ic_error)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.delayBeforeLoading(100).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();
	}

	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_gift_list);
		title("礼品中心");
		inttOptions();

		mPullToRefreshListView = fv(R.id.gift_pull_refresh_list);
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListenerImpl());
		mPullToRefreshListView
				.setOnLastItemVisibleListener(new OnLastItemVisibleListenerImpl());
		// Sets the initial "last updated" label so it is filled in before the first pull.
		String label = DateUtils.formatDateTime(getAct()
				.getApplicationContext(), System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		mPullToRefreshListView.getLoadingLayoutProxy()
				.setLastUpdatedLabel(label);

		mListView = mPullToRefreshListView.getRefreshableView();

		mData = new ArrayList<Map<String, String>>();
		mAdapter = new GiftAdapter();
		mListView.setAdapter(mAdapter);
		loadingUtil = new LoadingUtil(this);
		// The first request goes out with page 0 into the empty mData.
		loadData();
	}

	/**
	 * Results are always appended to mData, never replacing it, so a caller wanting a fresh list
	 * must clear mData and reset page first, as onRefresh does.
	 */
	private void loadData() {
		String url = Const.URL_SUFFIX_INDEX
				+ String.format("&c=user&f=integral_list&page=%d&pagenum=%d",
						page, pagenum);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject ret, AjaxStatus status) {
				// Both indicators are ended before any other check, so they also stop on a null
				// response or a JSON error.
				mPullToRefreshListView.onRefreshComplete();
				loadingUtil.hide();
				if (ret == null) {
					toast_net_error();
					return;
				}
				try {
					String code = ret.getString("code");
					String msg = ret.getString("msg");
					// Only code "1" counts as success. Any other code shows the server's msg and
					// adds nothing.
					if ("1".equals(code)) {
						JSONArray jsonArray = ret.getJSONArray("result");
						// An empty page toasts only while loadingUtil is not enabled, then enables
						// it, so the toast appears once until onRefresh calls setEnable(false)
						// again.
						if (jsonArray.length() == 0 && !loadingUtil.isEnable()) {
							loadingUtil.setEnable(true);
							toast("暂无更多数据");
						}
						for (int i = 0; i < jsonArray.length(); i++) {
							// Each result object becomes a string map whose keys getView reads:
							// title, integral, inventory and thumb.
							Map<String, String> map = Utils
									.createMapFromJsonObject(jsonArray
											.getJSONObject(i));
							mData.add(map);
						}
						mAdapter.notifyDataSetChanged();
					} else {
						toast(msg);
					}
				} catch (JSONException e) {
					// A missing code, msg or result field is only printed, and no toast is shown.
					e.printStackTrace();
				}
			};
		});
	}

	/**
	 * Reads mData directly, using the row position as the item id.
	 */
	private class GiftAdapter extends BaseAdapter {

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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.sg_item_gift, null);
			}
			ImageView mImageView = ViewHolder.get(convertView,
					R.id.gift_item_logo);
			TextView mTitleView = ViewHolder.get(convertView,
					R.id.gift_item_title);
			TextView mIntegralView = ViewHolder.get(convertView,
					R.id.gift_item_integral);
			TextView mNumView = ViewHolder.get(convertView, R.id.gift_item_num);

			String title = mData.get(position).get("title");
			String integral = mData.get(position).get("integral");
			String inventory = mData.get(position).get("inventory");
			String thumb = mData.get(position).get("thumb");

			// An empty thumb becomes null so ImageLoader shows the empty-URI drawable. Otherwise
			// it is prefixed with Const.URL_SEPARATOR, so "a.jpg" becomes URL_SEPARATOR + "a.jpg".
			if ("".equals(thumb)) {
				thumb = null;
			} else {
				thumb = Const.URL_SEPARATOR + thumb;
			}

			mTitleView.setText(title);
			mIntegralView.setText("所需积分：" + integral);
			mNumView.setText("所剩库存：" + inventory);
			ImageLoader.getInstance().displayImage(thumb, mImageView, options);
			// The listener is set on each bind because recycled views would otherwise keep an
			// earlier row's position.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					skipPage(ActGiftExchange.class,
							Utils.createBundle(mData.get(position)));
				}
			});
			return convertView;
		}

	}

	private class OnRefreshListenerImpl implements
			PullToRefreshBase.OnRefreshListener<ListView> {

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getAct()
					.getApplicationContext(), System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			// While a load-more is in progress the pull is ended at once, so two requests never
			// append to mData together.
			if (loadingUtil.isShowing()) {
				refreshView.onRefreshComplete();
			} else {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Re-enables the one-time empty-page toast for the new list.
				loadingUtil.setEnable(false);
				mData.clear();
				page = 0;
				// Notifying before the request empties the visible list right away instead of
				// waiting for the response.
				mAdapter.notifyDataSetChanged();
				loadData();
			}
		}
	}

	private class OnLastItemVisibleListenerImpl implements
			PullToRefreshBase.OnLastItemVisibleListener {

		@Override
		public void onLastItemVisible() {
			// Repeated last-item callbacks start a load only when loadingUtil is not showing. The
			// callback's hide() ends that state.
			if (!loadingUtil.isShowing()) {
				loadingUtil.show();
				loadingUtil.post(new Runnable() {

					@Override
					public void run() {
						// page is advanced just before the request, so after page 0 the next call
						// asks for page=1.
						page++;
						loadData();
					}
				});
			}
		}
	}
}
