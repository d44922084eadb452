/*
 * Shows the user's points history as a paged list that can be pulled to refresh, with the current
 * total from sg.integral in a header field and a header button that opens ActGiftList. init wires
 * up the list, the adapter and both listeners, then loads page 0. Pulling to refresh empties mData
 * and reloads from page 0, while reaching the last item increments page and loads the next one.
 * Each reply from loadData is appended to mData, which IrAdapter reads row by row. The listeners
 * and the callback share page, mData and loadingUtil, and a failed load steps page back so the
 * same page is requested again.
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

public class ActIntegralRecord extends TempBaseActivity implements View.OnClickListener{
	
	private PullToRefreshListView mPullToRefreshListView;
	private IrAdapter mAdapter;
	private List<Map<String,String>> mData;
	private ListView mListView;
	/**
	 * Zero-based page index sent to the server, together with pagenum as the page size.
	 */
	private int page = 0;
	private int pagenum = 10;
	private LoadingUtil loadingUtil;
	
	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_integral_record);
		title("积分记录");
		aq.id(R.id.sg_header_btn).visible().text("兑换中心").clicked(this);
		mPullToRefreshListView = fv(R.id.ir_pull_refresh_list);
		aq.id(R.id.ir_count).text(sg.integral);
        mPullToRefreshListView.setOnRefreshListener(new OnRefreshListenerImpl());
        mPullToRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListenerImpl());
        String label = DateUtils.formatDateTime(getAct().getApplicationContext(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
		mPullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        mListView = mPullToRefreshListView.getRefreshableView();
		mData = new ArrayList<Map<String,String>>();
		mAdapter = new IrAdapter();
		mListView.setAdapter(mAdapter);
		loadingUtil = new LoadingUtil(this);
		loadData();
	}

	/**
	 * Any view registered with this listener opens ActGiftList; in the code shown, only the header
	 * button is registered.
	 */
	@Override
	public void onClick(View v) {
		skipPage(ActGiftList.class);
	}
	
	private class OnRefreshListenerImpl implements PullToRefreshBase.OnRefreshListener<ListView>{

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getAct().getApplicationContext(), System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_ABBREV_ALL);
			// A load is already under way while the loading indicator shows, so no second request
			// is made. The pull gesture is simply closed so its spinner does not stay up.
			if(loadingUtil.isShowing()){
				refreshView.onRefreshComplete();
			}else{
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Turning the flag off lets the next empty reply show the no-more-data toast once;
				// the callback in loadData turns it back on.
				loadingUtil.setEnable(false);
				mData.clear();
				page=0;
				// The adapter is notified right after clearing so the ListView stops drawing rows
				// from the old contents while the reload is pending.
				mAdapter.notifyDataSetChanged();
				loadData();
			}
		}
		
	}
	
	private class OnLastItemVisibleListenerImpl implements PullToRefreshBase.OnLastItemVisibleListener{

		@Override
		public void onLastItemVisible() {
			// The isShowing check keeps repeated last-item events from raising page more than once
			// per load; the indicator is hidden again in the callback of loadData.
			if(!loadingUtil.isShowing()){
				loadingUtil.show();
				loadingUtil.post(new Runnable() {

					@Override
					public void run() {
						page++;
						loadData();
					}
				});
			}
			
		}
		
	}
	
	private class IrAdapter extends BaseAdapter{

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
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			if(convertView==null){
				convertView = getLayoutInflater().inflate(R.layout.sg_item_ir, null);
			}
			TextView mContView = ViewHolder.get(convertView, R.id.ir_item_cont);
			TextView mDateView = ViewHolder.get(convertView, R.id.ir_item_date);
			TextView mIntegralView	= ViewHolder.get(convertView, R.id.ir_item_integral);
			String content = mData.get(position).get("content");
			String inputtime = mData.get(position).get("inputtime");
			String integral = mData.get(position).get("integral");
			mContView.setText(content);
			mDateView.setText(inputtime);
			// Every row shows the amount with a plus sign, so an integral of "5" appears as "+5".
			mIntegralView.setText("+"+integral);
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			return convertView;
		}
	}
	
	private void loadData(){
		
		// With page=2 and pagenum=10, the query ends in "&page=2&pagenum=10", after the user id
		// from sg.id.
		String url = Const.URL_SUFFIX_INDEX + String.format("&c=user&f=my_integral_list&userid=%s&page=%d&pagenum=%d",sg.id,page,pagenum);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// Both the pull spinner and the loading indicator are closed on every reply,
				// whether it succeeds or fails, so either trigger can fire again.
				mPullToRefreshListView.onRefreshComplete();
				loadingUtil.hide();
				if(json==null){
					if(page>0) page--; // the failed page is asked for again at the next end of list
					toast_net_error();
				}else{
					try {
						String code = json.getString("code");
						String msg = json.getString("msg");
						if("1".equals(code)){
							JSONArray ja = json.getJSONArray("result");
							// An empty result while the flag is off gives the toast and turns the
							// flag on, so later empty pages stay silent until a refresh turns it
							// off again.
							if(ja.length()==0&&!loadingUtil.isEnable()){
								loadingUtil.setEnable(true);
								toast("暂无更多数据");
							}
							for(int i=0;i<ja.length();i++){
								Map<String,String> map = Utils.createMapFromJsonObject(ja.getJSONObject(i));
								mData.add(map);
							}
							mAdapter.notifyDataSetChanged();
						}else{
							// A reply whose code is not "1" undoes the page step, as a network
							// failure does, and shows the server's msg.
							if(page>0) page--;
							toast(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

}
