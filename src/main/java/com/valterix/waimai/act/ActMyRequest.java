/*
 * Lists the friends the user has invited, paged from the invitation endpoint, and offers a share
 * dialog. loadData appends page `page` of `pagenum` rows to mData. Pull-to-refresh clears the list
 * and restarts at page 0. Reaching the last row shows loadingUtil and posts a request for the next
 * page. Tapping request_not or request_goto opens a ShareAlert whose image is picked and cropped
 * through ActChoiceImage, and the returned path is kept in shareImagePath across state restore. A
 * reported share success asks the share_app endpoint for a new integral value.
 */
package com.valterix.waimai.act;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.makeramen.RoundedImageView;
import com.valterix.waimai.custom.ShareAlert;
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
 * 我的邀请
 *
 * 
 */
public class ActMyRequest extends TempBaseActivity implements View.OnClickListener, ShareAlert.onShareCompleteLisentner {
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private MyRequestAdapter mAdapter;
	private List<Map<String, String>> mData;
	private LoadingUtil loadingUtil;
	/**
	 * This is the zero-based index of the last requested page. It is stepped back when a load
	 * fails, so the same page is asked for again.
	 */
	private int page = 0;
	/**
	 * Rows per request, sent as pagenum.
	 */
	private int pagenum = 10;
	private ShareAlert shareAlert;
	/**
	 * The path is saved in onSaveInstanceState and read back on restore, so it survives the
	 * activity being recreated while the chooser is open.
	 */
	private String shareImagePath;//分享图片路径
	
	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_my_request);
		title("已邀请的好友");
		
		mPullToRefreshListView = fv(R.id.myrequest_pull_refresh_list);
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListenerImpl());
		mPullToRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListenerImpl());

		String label = DateUtils.formatDateTime(getAct().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		// Update the LastUpdatedLabel
		mPullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		mListView = mPullToRefreshListView.getRefreshableView();
		mData = new ArrayList<Map<String, String>>();
		
		mAdapter = new MyRequestAdapter();
		mListView.setAdapter(mAdapter);
		// Besides its spinner, loadingUtil's enable flag is used here so the no-more-data toast
		// appears once until the next pull refresh resets it.
		loadingUtil = new LoadingUtil(this);
		
		aq.id(R.id.request_not).clicked(this);
		aq.id(R.id.request_goto).clicked(this);
		
		// The first page, page 0, loads as soon as the screen is built.
		loadData();
		
		
		
	}

	

	@Override
	public void onClick(View v) {
		// The clicked view is not used, so both buttons open the same dialog. A new ShareAlert is
		// made each time, given the summed status-bar and header heights, and wired to this
		// activity for image picks and share results.
		shareAlert = new ShareAlert(getAct(),(getTemplateStatusBarHeight()+ getTemplateHeaderHeight()));
		shareAlert.setOnImageClickListener(new OnImageClickListenerImpl());
		shareAlert.setOnShareCompleteLisentner(this);
		shareAlert.show();
	}
	
	//加载数据
	private void loadData() {
		// For example, page 2 with pagenum 10 asks for "&c=user&f=invitation&userid=" + sg.id +
		// "&page=2&pagenum=10".
		String url = Const.URL_SUFFIX_INDEX + String.format("&c=user&f=invitation&userid=%s&page=%d&pagenum=%d", sg.id,page,pagenum);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// The pull indicator and the paging spinner are stopped before anything else, so
				// they end on every outcome, including parse errors.
				mPullToRefreshListView.onRefreshComplete();
				loadingUtil.hide();
				if(object==null){
					if(page>0) page--; // the failed page is asked for again at the next end of list
					toast_net_error();
				}else{
					try {
						String code = object.getString("code");
						String msg = object.getString("msg");
						if("1".equals(code)){
							int count = object.getInt("count");
							aq.id(R.id.myrequest_count).text(String.valueOf(count));
							// A count of zero or less reveals the request_not prompt. Nothing here
							// hides it again.
							if(count<=0){
								aq.id(R.id.request_not).visible();
							}
							
							JSONArray result = object.getJSONArray("result");
							// An empty page marks the end of the list. The toast fires only when
							// the flag is not yet set, so repeated bottom-scrolls stay silent.
							if(result.length()==0&&!loadingUtil.isEnable()){
								loadingUtil.setEnable(true);
								toast("暂无更多数据");
							}
							// Rows are appended rather than replaced, so pages accumulate. Only a
							// pull refresh clears mData.
							for (int i = 0; i < result.length(); i++) {
								JSONObject jo = result.getJSONObject(i);
								Map<String, String> map = Utils.createMapFromJsonObject(jo);
								mData.add(map);
							}
							mAdapter.notifyDataSetChanged();
							
						}else{
							// A server error code also steps the page back, the same as a network
							// failure.
							if(page>0) page--;
							toast(msg);
							aq.id(R.id.request_not).visible();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		});

	}

	/** adapter */
	private class MyRequestAdapter extends BaseAdapter {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are reused when the list passes one back, and only inflated when none is
			// available.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.sg_item_request, null);
			}
			TextView mContView = ViewHolder.get(convertView, R.id.request_item_cont);
			TextView mDateView = ViewHolder.get(convertView, R.id.request_item_date);
			
			// A row missing the by_username or addtime key yields null, which the TextView shows
			// as empty.
			String by_username = mData.get(position).get("by_username");
	    	String addtiem = mData.get(position).get("addtime");
			
			mContView.setText(by_username);
			mDateView.setText(addtiem);
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
				}
			});
			return convertView;
		}
	}
	

	@Override
	public  String onShareSuccess(){
		getNewIntegral();
		return shareImagePath;
	}
	
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("shareImagePath", shareImagePath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		shareImagePath = savedInstanceState.getString("shareImagePath");
	}
	
	@Override
	protected void onRecoveryValue(Bundle bundle) {
		if(bundle!=null){
			// This restores the same key as onRestoreInstanceState, for the bundle the base
			// activity passes in. A null bundle leaves the path unchanged.
			shareImagePath = bundle.getString("shareImagePath");
		}
	}

	// 选择分享图片
	private class OnImageClickListenerImpl implements ShareAlert.OnImageClickListener {
		@Override
		public String onClick(RoundedImageView iv) {
			// Static fields on ActChoiceImage are set before it starts: which activity gets the
			// result, a preview decoded from shareImagePath when one exists, and a 64 by 96 custom
			// shape, a 2:3 ratio.
			ActChoiceImage.shouldResultActivity = ActMyRequest.this.getClass();
			ActChoiceImage.recycleDefaultBitmap();
			if (!TextUtils.isEmpty(shareImagePath)) {
				ActChoiceImage.defaultBitmap = BitmapFactory.decodeFile(shareImagePath);
			}

			Intent it = new Intent(getAct(), ActChoiceImage.class);
			Bundle b = new Bundle();
			ActChoiceImage.CUSTOM_WIDTH_SIDE_LENGTH = 64;
			ActChoiceImage.CUSTOM_HEIGHT_SIDE_LENGTH = 96;
			b.putInt("shape", ActChoiceImage.SHAPE_CUSTOM);
			b.putString("shouldSaveImagePath", Const.SHOUGOU_DIRECTORY_CROP);
			it.putExtras(b);
			// onActivityResult does not check this request code and reacts only to RESULT_CROP.
			startActivityForResult(it, 0x000A);
			return shareImagePath;
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This matches resultCode, not requestCode. ActChoiceImage must finish with
		// RESULT_CROP and put the cropped file path under "crop_path".
		if (resultCode == ActChoiceImage.RESULT_CROP) {
			// Made anew while the chooser was open: the share dialog is opened again for the image.
			if (shareAlert == null) onClick(null);
			// With RESULT_CROP, data is expected to carry the crop path. The share dialog then
			// shows the decoded image.
			shareImagePath = data.getStringExtra("crop_path");
			shareAlert.setImageBitmap(BitmapFactory.decodeFile(shareImagePath));
			// The listener reads the field at call time, so it always returns the latest chosen
			// path.
			shareAlert.setImagePathListener(new ShareAlert.GetImagePathListener() {
				@Override
				public String getPath() {
					return shareImagePath;
				}
			});
		}
	}

	//获取新的积分
		private void getNewIntegral(){
			// No request is sent without a user id.
			if(!TextUtils.isEmpty(sg.id)){
				// This local AQuery shadows the activity's aq field for this request only.
				final AQuery aq = new AQuery(this);
				String url = Const.URL_SUFFIX_INDEX+"&c=user&f=share_app&userid="+sg.id;
				aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
					@Override
					public void callback(String url, JSONObject ob, AjaxStatus status){
						if(ob!=null){
							try {
								final String code = ob.getString("code");
								if("1".equals(code)){
									// sg.integral is replaced with the result string only when
									// code is "1". Failures and a null reply leave it unchanged
									// without notice.
									sg.integral = ob.getString("result");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// shareAlert exists only after a click, so it is null if the dialog was never opened.
			if(shareAlert!=null){
				shareAlert.recycleBitmap();
			}
		}
		
		
		//下拉刷新
		private class OnRefreshListenerImpl implements PullToRefreshBase.OnRefreshListener<ListView> {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getAct().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// While a next-page load is showing its spinner, a pull only ends its own
				// animation, which avoids two loads at once.
				if(loadingUtil.isShowing()){
					refreshView.onRefreshComplete();
				}else{
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// Re-enabling the no-more-data toast, clearing rows, resetting to page 0 and
					// notifying the list all happen before loadData. The old rows disappear at
					// once, and the reply is appended to an empty list.
					loadingUtil.setEnable(false);
					mData.clear();
					page=0;
					mAdapter.notifyDataSetChanged();
					loadData();
				}
			}
		}
		//列表滑到底部
		private class OnLastItemVisibleListenerImpl implements PullToRefreshBase.OnLastItemVisibleListener {
			@Override
			public void onLastItemVisible() {
				// The spinner's visibility guards against queuing a second next-page request. It
				// is hidden again in loadData's callback.
				if(!loadingUtil.isShowing()){
					loadingUtil.show();
					loadingUtil.post(new Runnable() {
						@Override
						public void run() {
							// page is advanced only inside the posted Runnable, just before its
							// request. A failed load steps it back.
							page = page+1;
							loadData();
						}
					});
				}
			}
		}
		

	
}
