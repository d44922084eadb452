/*
 * Lists orders fetched page by page from the server, filtered by one of three tabs: pulling down
 * reloads from page 0, and scrolling to the end loads the next page. mData, page and mState are
 * shared by every path: tab clicks, OnRefreshListenerImpl, the scroll listener, refreshLayoutState
 * and the action callbacks each reset or advance page and clear mData before calling loadData.
 * loadData's callback appends rows and notifies OrderAdapter. OrderAdapter turns each row's state
 * into a label and at most one action button, whose prompts lead to cancel, confirm, delete or
 * comment steps that reload the list or drop a row. onCreateView must run before init, which
 * onActivityCreated calls after building the image options the adapter uses.
 */
package com.valterix.waimai.fragm;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.valterix.waimai.act.ActComment;
import com.valterix.waimai.act.ActLogin;
import com.valterix.waimai.act.ActNearbyRestaurants;
import com.valterix.waimai.act.ActOrderAfter;
import com.valterix.waimai.custom.PromptAlert;
import com.valterix.waimai.custom.ViewHolder;
import com.valterix.waimai.template.TempFragment;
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

public class FragmOrder extends TempFragment implements OnClickListener {

	/**
	 * Shadow radius for the selected tab label in changeBtnStyle.
	 */
	private static final float RADIUS = 5;

	/**
	 * Zero-based page index sent to the server. It is reset to 0 on every reload and raised by one
	 * for each load-more, and loadData compares it with the page it asked for to drop answers that
	 * arrive too late.
	 */
	private int page = 0;
	/**
	 * Rows requested per page.
	 */
	private int pagenum = 10;
	/**
	 * State filter sent with each list request: empty for the first tab, "45" for the second and
	 * "1" for the third. It also decides whether the empty-order view may show.
	 */
	private String mState = "";
	/**
	 * Rows in display order, each a flat map of one order's JSON fields. OrderAdapter reads this
	 * list directly, so every change must be followed by notifyDataSetChanged.
	 */
	private List<Map<String, String>> mData;
	private OrderAdapter mAdapter;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	/**
	 * Load-more indicator; while it is showing, a pull is ended at once and no further load-more
	 * starts.
	 */
	private LoadingUtil loadingUtil;

	// imageloader start
	private DisplayImageOptions options;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Built before init sets the adapter, so getView always finds options: placeholder,
		// empty-URI and error images, memory and disk caching, exact scaling and RGB_565 bitmaps.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true)
				.cacheOnDisk(true).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer())
				.build();
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; containerView is kept and later handed to LoadingUtil in
		// init, so this must run before onActivityCreated.
		containerView=inflater.inflate(R.layout.sg_fragm_order, null);
		return containerView;
	}

	@Override
	protected void init() {
		mPullToRefreshListView=fv(R.id.order_pull_refresh_list);
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListenerImpl());
		// Timestamp shown as the pull header's last-updated label; OnRefreshListenerImpl sets it
		// again on each pull.
		String label = DateUtils.formatDateTime(getAct().getApplicationContext(), System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		mPullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		mListView = mPullToRefreshListView.getRefreshableView();
		mData = new ArrayList<Map<String, String>>();
		// The three tab views are found by resource name myordefrom_menu1 to myordefrom_menu3, so
		// their ids must keep that naming.
		for (int i = 1; i <= 3; i++) {
			int resId = getResources().getIdentifier("myordefrom_menu"+i, "id", getActivity().getPackageName());
			aq.id(resId).clicked(this);
		}
		aq.id(R.id.order_goto_login).clicked(this);
		aq.id(R.id.order_not_login).clicked(this);
		aq.id(R.id.order_goto_order).clicked(this);
		aq.id(R.id.order_not_order).clicked(this);
		mAdapter = new OrderAdapter();
		mListView.setAdapter(mAdapter);
		// Load-more: onScroll records whether the end of the list is in view, and
		// onScrollStateChanged acts only once scrolling stops.
		mListView.setOnScrollListener(new OnScrollListener() {
			boolean mLastItemVisible;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Needs an idle list, the end in view and no indicator already up, so a second
				// idle event during a pending page does not ask again.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& mLastItemVisible && !loadingUtil.isShowing()) {
					loadingUtil.show();
					// page++ and loadData run inside the posted Runnable, after the indicator is
					// shown; loadData's callback hides it again.
					loadingUtil.post(new Runnable() {
						@Override
						public void run() {
							page++;
							loadData();
						}
					});
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True when the last or second-to-last item is visible. For example, with 10
				// items, first 3 and 6 visible, 3+6=9 >= 10-1, so the end counts as reached.
				mLastItemVisible = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount-1);
				// The divider under the tabs appears once the first row has scrolled out of view.
				if (firstVisibleItem >= 1) {
					aq.id(R.id.myordefrom_line).visible();
				}else {
					aq.id(R.id.myordefrom_line).gone();
				}
			}
		});
		// Created after the listeners above, which only reference it in callbacks that fire later.
		loadingUtil= new LoadingUtil(getActivity(), containerView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both the empty-order view and its button open ActNearbyRestaurants with type "1".
		case R.id.order_not_order:
		case R.id.order_goto_order:
			skipPage(ActNearbyRestaurants.class, "type", "1");
			break;
		case R.id.order_not_login:
		case R.id.order_goto_login:
			skipPage(ActLogin.class);
			break;
		// Each tab sets its filter, clears the rows and resets page before putting the pull view
		// into refreshing. The refresh it starts reaches OnRefreshListenerImpl, which reloads page
		// 0, and clearing first keeps rows of the previous filter from showing meanwhile.
		case R.id.myordefrom_menu1:
		{
			changeBtnStyle(1);
			mState = "";
			mData.clear();
			mAdapter.notifyDataSetChanged();
			page = 0;
			mPullToRefreshListView.setmState(State.REFRESHING);
			mPullToRefreshListView.onRefreshing(true);
			break;	
		}
		case R.id.myordefrom_menu2:
		{
			changeBtnStyle(2);
			mState = "45";
			page = 0;
			mData.clear();
			mAdapter.notifyDataSetChanged();
			mPullToRefreshListView.setmState(State.REFRESHING);
			mPullToRefreshListView.onRefreshing(true);
			break;	
		}
		case R.id.myordefrom_menu3:
		{
			changeBtnStyle(3);
			mState = "1";
			page = 0;
			mData.clear();
			mAdapter.notifyDataSetChanged();
			mPullToRefreshListView.setmState(State.REFRESHING);
			mPullToRefreshListView.onRefreshing(true);
			break;	
		}
		default:
			break;
		}
	}

	/**
	 * 改变按钮样式
	 * @param btnIndex
	 */
	private void changeBtnStyle(int btnIndex) {
		// Resolves the same name-built ids as init. The chosen tab gets red text with a red glow
		// of RADIUS, and the others get grey text with shadow color 0, which is fully transparent.
		for (int i = 1; i <= 3; i++) {
			int resId = getResources().getIdentifier("myordefrom_menu"+ i, "id", getActivity().getPackageName());
			if (i == btnIndex) {
				aq.id(resId).getTextView().setShadowLayer(RADIUS, 0, 0, Color.parseColor("#90DD2324"));
				aq.id(resId).textColor(Color.parseColor("#DD2324"));
			} else {
				aq.id(resId).getTextView().setShadowLayer(RADIUS, 0, 0, 0);
				aq.id(resId).textColor(Color.parseColor("#A4A4A4"));
			}
		}
	}

	/**
	 * 获取订单数据
	 */
	private void loadData() {
		// The request carries page and mState as they are at call time; for example, page 2 on the
		// second tab asks for page=2&pagenum=10&state=45. sg.id is sent as userid.
		String url = Const.URL_SUFFIX_INDEX+String.format("&c=order&f=my_order_list&userid=%s&page=%d&pagenum=%d&state=%s", sg.id, page, pagenum, mState);
		// Snapshots taken so the callback can tell whether the list has moved on before the answer
		// came. For example, a page-2 answer that arrives after a pull reset page to 0 fails the
		// check, because 2 != 0.
		final String state = mState;
		final int askedPage = page;
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject obj, AjaxStatus status) {
				// Both spinners end on every answer, including dropped and failed ones.
				mPullToRefreshListView.onRefreshComplete();
				loadingUtil.hide();
				// A page of a filter that was left, or of a list cleared since, is dropped.
				if (!state.equals(mState) || askedPage != page) {
					return;
				}
				if (obj == null) {
					toast_net_error();
				} else {
					try {
						// Missing code or msg keys throw JSONException, which is only printed, and
						// the list is left as it was.
						String code = obj.getString("code");
						String msg = obj.getString("msg");
						if ("1".equals(code)) {
							JSONArray result = obj.getJSONArray("result");
							// A first page replaces the rows: selecting the tab before the load on
							// resume has answered asks for it twice.
							if (askedPage == 0) {
								mData.clear();
							}
							for (int i = 0; i < result.length(); i++) {
								JSONObject item = result.getJSONObject(i);
								Map<String, String> map = Utils.createMapFromJsonObject(item);
								mData.add(map);
							}
							// The empty-order view only shows in the unfiltered tab; a filtered
							// tab with no rows shows a blank list.
							if("".equals(mState) && mData.size() == 0){
								aq.id(R.id.order_not_order).visible();
							}else {
								aq.id(R.id.order_not_order).gone();
							}
							// An empty page after earlier rows means the end was reached. An empty
							// first page gives no toast, because mData is still empty then.
							if (mData.size() > 0 && result.length() == 0) {
								loadingUtil.setEnable(true);
								toast("暂无更多数据");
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

	/**
	 * 删除失效订单提示
	 * @param id
	 * @param position
	 */
	private void delInvalidOrderPrompt(final String id, final int position) {
		 // Asks before deleting; only the left button is wired, and it dismisses the alert before
		 // sending the request.
		 final PromptAlert alert=new PromptAlert(getActivity());
		 alert.setTitle("提示");
		 alert.setContent("您确定要删除这个订单吗？");
		 alert.setBtnLeftText("确定");
		 alert.setOnBtnLeftClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
				delInvalidOrder(id , position);
			}
		});
		 alert.show();
	}

	/**
	 * 删除失效订单
	 * @param id
	 * @param position
	 */
	private void delInvalidOrder(final String id ,final int position) {
		// The id fills the %s placeholder in the next line.
		String url=Const.URL_SUFFIX_INDEX+"&c=user&f=delete_state&id=%s";
		url=String.format(url, id);
		aq.progress(Utils.createLoadingDialog(getAct())).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject ob,AjaxStatus status) {
				if (ob == null) {
					toast_net_error();
				} else {
					try {
						String code=ob.getString("code");
						String msg=ob.getString("msg");
						toast(msg);
						// Any code other than "0" removes the row at the position captured when it
						// was bound; msg is toasted either way.
						if(!"0".equals(code)){
						  mData.remove(position);
						  mAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}


	/**
	 * Cancel confirmation shown from btn2 for orders in state 0; the request itself is sent by
	 * cancelOrder.
	 */
	private void delPrompt(final int position,final String id) {
		 final PromptAlert alert=new PromptAlert(getActivity());
		 alert.setTitle("提示");
		 alert.setContent("如果您使用的是在线支付，我们会退款到您的饭卡，您确定要取消订单吗？");
		 alert.setBtnLeftText("确定");
		 alert.setOnBtnLeftClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
				cancelOrder(position,id);
			}
		});
		 alert.show();
	}

	private void cancelOrder(final int position,final String id) {
		String url = Const.URL_SUFFIX_INDEX+String.format("&c=user&f=user_cancel_order&order_id=%s&userid=%s", id, sg.id);
		// Not cancelable, so the progress dialog stays up until the cancel request answers.
		Dialog d = Utils.createLoadingDialog(getActivity());
		d.setCancelable(false);
		d.setCanceledOnTouchOutside(false);
		aq.progress(d).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject jsonObj,AjaxStatus status) {
				if (jsonObj == null) {
					toast_net_error();
				} else {
					try {
						String code = jsonObj.getString("code");
						String msg = jsonObj.getString("msg");
						if ("1".equals(code)) {
							// An empty point or hongbao in the answer keeps the current sg value.
							// A missing key throws JSONException and skips both the reload and the
							// alert.
							String point = jsonObj.getString("point");
							String hongbao = jsonObj.getString("hongbao");
							if("".equals(point)){
								point=sg.point;
							}
							if("".equals(hongbao)){
								hongbao=sg.hongbao;
							}
							sg.point=point;
							sg.hongbao=hongbao;
							// Reloads from page 0 so the cancelled order comes back with its new
							// state.
							mData.clear();
							page=0;
							mAdapter.notifyDataSetChanged();
							loadData();
							PromptAlert.createSimpleAlert(getAct(), "提示", msg, "确定").show();
						}else{
							PromptAlert.createSimpleAlert(getAct(), "提示", msg, "确定").show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Delivery confirmation shown from btn1 for orders in states 4 and 5.
	 */
	private void prompt(final String id) {
		 final PromptAlert alert=new PromptAlert(getActivity());
		 alert.setTitle("提示");
		 alert.setContent("确认送达？");
		 alert.setBtnLeftText("确认");
		 alert.setOnBtnLeftClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
				confOrder(id);
			}
		});
		 alert.show();
	}

	private void confOrder(String id) {
		String url = Const.URL_SUFFIX_INDEX+"&c=user&f=confirm_order&id="+id;
		aq.progress(Utils.createLoadingDialog(getActivity())).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jsonObj,AjaxStatus status) {
				if (jsonObj == null) {
					toast_net_error();
				} else {
					try {
						String code = jsonObj.getString("code");
						String msg = jsonObj.getString("msg");
						toast(msg);
						// Only on code "1" is the list reloaded from page 0; msg was already
						// toasted for any code.
						if ("1".equals(code)) {
							mData.clear();
							page = 0;
							mAdapter.notifyDataSetChanged();
							loadData();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}


	/**
	 * Pull-to-refresh handler, also reached when a tab or refreshLayoutState starts the refresh
	 * from code.
	 */
	private class OnRefreshListenerImpl implements OnRefreshListener<ListView> {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getAct().getApplicationContext(),System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE	| DateUtils.FORMAT_ABBREV_ALL);
			// A pending load-more wins: the pull is ended at once instead of sending a second
			// request.
			if(loadingUtil.isShowing()){
				refreshView.onRefreshComplete();
			}else{
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// Disabled before the reload; loadData's callback enables it again when a page
					// comes back empty after earlier rows.
					loadingUtil.setEnable(false);
					mData.clear();
					page = 0;
					mAdapter.notifyDataSetChanged();
					loadData();
				}
		}
	}

	/**
	 * Binds mData rows to sg_item_order views, which may be recycled. Each bind sets the texts,
	 * button visibility and listeners again, because convertView may still hold another row's.
	 */
	private class OrderAdapter extends BaseAdapter {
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
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.sg_item_order, null);
			}
			// Values come straight from the row map; id is captured for the row and btn1
			// listeners.
			final String id = mData.get(position).get("id");
			final String addtime = mData.get(position).get("addtime");
			final String price = mData.get(position).get("price");
			final String num = mData.get(position).get("num");
			final String stateStr = mData.get(position).get("state");
			String logo = mData.get(position).get("logo");
			String companyname = mData.get(position).get("companyname");
			final String is_comment=mData.get(position).get("is_comment");
			// An empty logo becomes null so the loader shows ic_empty; otherwise it is joined to
			// URL_SEPARATOR.
			if (!"".equals(logo)) {
				logo = Const.URL_SEPARATOR + logo;
			}else {
				logo = null;
			}
			// An empty state counts as 0; any other value must be an integer string for parseInt.
			String oldState = "".equals(stateStr) ? "0" : stateStr;
			int state = Integer.parseInt(oldState);
			ImageView mImageView = ViewHolder.get(convertView, R.id.item_ordefrom_img);
			TextView mDataView = ViewHolder.get(convertView, R.id.item_ordefrom_date);
			TextView mStateView = ViewHolder.get(convertView, R.id.item_ordefrom_state);
			TextView mTitleView = ViewHolder.get(convertView, R.id.item_ordefrom_title);
			TextView mNumView = ViewHolder.get(convertView, R.id.item_ordefrom_num);
			TextView mPriceView = ViewHolder.get(convertView, R.id.item_ordefrom_price);
			mDataView.setText(addtime);
			mTitleView.setText(companyname);
			mNumView.setText(num + "份");
			mPriceView.setText("￥" + price);
			// Each case shows at most one action: btn2 (cancel) for 0, btn3 (comment) for 1 when
			// not yet commented, btn6 (delete) for 2 and 3, and btn1 (confirm) for 4 and 5. A
			// commented order shows none.
			String stateText = "无效";
			switch (state) {
			case 0:
				stateText = "等待接单";
				ViewHolder.get(convertView, R.id.item_ordefrom_btn1).setVisibility(View.GONE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn2).setVisibility(View.VISIBLE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn3).setVisibility(View.GONE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn4).setVisibility(View.GONE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn6).setVisibility(View.GONE);
				break;
			case 1:
				// is_comment "1" hides every button and leaves the switch early with its own
				// label.
				if("1".equals(is_comment)){
					ViewHolder.get(convertView, R.id.item_ordefrom_btn1).setVisibility(View.GONE);
					ViewHolder.get(convertView, R.id.item_ordefrom_btn2).setVisibility(View.GONE);
					ViewHolder.get(convertView, R.id.item_ordefrom_btn3).setVisibility(View.GONE);
					ViewHolder.get(convertView, R.id.item_ordefrom_btn4).setVisibility(View.GONE);
					ViewHolder.get(convertView, R.id.item_ordefrom_btn6).setVisibility(View.GONE);
					stateText = "已评论";
					break;
				}
				stateText = "已完成";
				ViewHolder.get(convertView, R.id.item_ordefrom_btn1).setVisibility(View.GONE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn2).setVisibility(View.GONE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn3).setVisibility(View.VISIBLE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn4).setVisibility(View.GONE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn6).setVisibility(View.GONE);
				break;
			case 2:
				stateText = "已取消";
				ViewHolder.get(convertView, R.id.item_ordefrom_btn1).setVisibility(View.GONE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn2).setVisibility(View.GONE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn3).setVisibility(View.GONE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn4).setVisibility(View.GONE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn6).setVisibility(View.VISIBLE);
				break;
			case 3:
				stateText = "无效";
				ViewHolder.get(convertView, R.id.item_ordefrom_btn1).setVisibility(View.GONE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn2).setVisibility(View.GONE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn3).setVisibility(View.GONE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn4).setVisibility(View.GONE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn6).setVisibility(View.VISIBLE);
				break;
			case 4:
				stateText = "已接单";
				ViewHolder.get(convertView, R.id.item_ordefrom_btn1).setVisibility(View.VISIBLE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn2).setVisibility(View.GONE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn3).setVisibility(View.GONE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn4).setVisibility(View.GONE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn6).setVisibility(View.GONE);
				break;
			case 5:
				stateText = "配送中";
				ViewHolder.get(convertView, R.id.item_ordefrom_btn1).setVisibility(View.VISIBLE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn2).setVisibility(View.GONE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn3).setVisibility(View.GONE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn4).setVisibility(View.GONE);
				ViewHolder.get(convertView, R.id.item_ordefrom_btn6).setVisibility(View.GONE);
				break;
			default:
				break;
			}
			mStateView.setText(stateText);
			
			//获取图片加载器实例
			ImageLoader imageLoader=ImageLoader.getInstance();
			imageLoader.displayImage(logo, mImageView,options);
			
			// Tapping the row opens ActOrderAfter with the row's id.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					skipPage(ActOrderAfter.class, "id", id);
				}
			});
			ViewHolder.get(convertView, R.id.item_ordefrom_btn1).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					prompt(id);
				}
			});
			// btn2, btn3 and btn6 read their row from mData by position at click time, while btn1
			// and the row use the id captured at bind time.
			ViewHolder.get(convertView, R.id.item_ordefrom_btn2).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					delPrompt(position,mData.get(position).get("id"));
				}
			});
			ViewHolder.get(convertView, R.id.item_ordefrom_btn3).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The whole row map is passed to ActComment as a bundle.
					skipPage(ActComment.class, Utils.createBundle(mData.get(position)));
				}
			});
			ViewHolder.get(convertView, R.id.item_ordefrom_btn4).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			ViewHolder.get(convertView, R.id.item_ordefrom_btn6).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					delInvalidOrderPrompt(mData.get(position).get("id"), position);
				}
			});
			return convertView;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the fragment, so sign-in state and a finished comment are picked
		// up here.
		refreshLayoutState();
	}
	/**
	 * 刷新布局状态
	 */
	public void refreshLayoutState() {
		// An empty sg.id shows the not-logged-in view and empties the list. Otherwise rows load
		// only when none are held, so returning keeps the loaded pages.
		if("".equals(sg.id)){
			aq.id(R.id.order_not_login).visible();
			page=0;
			mData.clear();
			mAdapter.notifyDataSetChanged();
		}else{
			aq.id(R.id.order_not_login).gone();
			if(mData.size()== 0){
				loadData();
			}
		}
		// ActComment.isComment is a static flag used up here: it is cleared, then a refresh from
		// page 0 starts. If mData was empty, this follows the loadData above, so page 0 is asked
		// for twice.
		if(ActComment.isComment){
			ActComment.isComment=false;
			page = 0;
			mData.clear();
			mAdapter.notifyDataSetChanged();
			mPullToRefreshListView.setmState(State.REFRESHING);
			mPullToRefreshListView.onRefreshing(true);
		}
	}
}
