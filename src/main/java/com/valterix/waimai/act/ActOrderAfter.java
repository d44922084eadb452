/*
 * Android screen that shows one order, looked up by the "id" intent extra, and lets the user act
 * on it. init wires the views and calls loadData, whose callback fills mData (items) and actList
 * (promotions), then runs setState, initDetail and addView in that order. setState stores a step
 * code in the tag of orderafter_btn_more, and onClick reads that tag to pick the action: feedback,
 * cancel, confirm delivery or comment. Confirm and cancel requests reload the order on success.
 * Sharing opens a ShareAlert whose image is cropped in ActChoiceImage; the crop path is kept in
 * shareImagePath across recreation.
 */
package com.valterix.waimai.act;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollViewSupportScrollChanged;
import com.handmark.pulltorefresh.library.PullToRefreshScrollViewSupportScrollChanged.SupportScrollChangedScrollView;
import com.makeramen.RoundedImageView;
import com.valterix.waimai.custom.OrderProgreesView;
import com.valterix.waimai.custom.PromptAlert;
import com.valterix.waimai.custom.ShareAlert;
import com.valterix.waimai.custom.ShareAlert.GetImagePathListener;
import com.valterix.waimai.custom.ShareAlert.OnImageClickListener;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActOrderAfter extends TempBaseActivity implements
		OnClickListener {
	/**
	 * Holds one inflated row per promotion; rebuilt from actList by addViewToActContainer.
	 */
	private LinearLayout actContainer;
	/**
	 * Promotion entries parsed from the "huodong" array; each map is read for "hd_name" and "rmb".
	 */
	private List<Map<String,String>> actList = new ArrayList<Map<String,String>>();
	public PullToRefreshScrollViewSupportScrollChanged mPullRefreshScrollView;
	/**
	 * Wrapper around actContainer; loadData makes it visible only when at least one promotion
	 * arrives.
	 */
	private LinearLayout actContainerMain;
	private ShareAlert shareAlert;
	/**
	 * Path of the last cropped share image; saved in onSaveInstanceState so it survives
	 * recreation.
	 */
	private String shareImagePath;
	
	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_orderafter);
		title("订单详情");
		aq.id(R.id.sg_share).visible();
		aq.id(R.id.sg_share).clicked(new ShareClickListener());
		actContainer = fv(R.id.orderafter_act_container);
		actContainerMain = fv(R.id.orderafter_act_container_main);
		mContView = fv(R.id.orderafter_cont);
		pro = fv(R.id.orderafter_progrres);

		// The preference file is named after the class ("ActOrderAfter") and holds only the
		// "ActOrderAfter_Prompt" opt-out flag.
		sp = getSharedPreferences(ActOrderAfter.class.getSimpleName(),
				MODE_PRIVATE);

		mPullRefreshScrollView = fv(R.id.orderafter_pull_refresh_scrollview);
		// The label is computed once here and reused on every refresh, so it shows when the screen
		// was opened.
		final String label = DateUtils.formatDateTime(getAct()
				.getApplicationContext(), System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		mPullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(
				label);
		mPullRefreshScrollView
		.setOnRefreshListener(new OnRefreshListener<SupportScrollChangedScrollView>() {
			public void onRefresh(
					PullToRefreshBase<SupportScrollChangedScrollView> refreshView) {
				mPullRefreshScrollView.getLoadingLayoutProxy()
				.setLastUpdatedLabel(label);
				// Items are cleared before the reload.
				mData.clear();
				loadData();
			}
		});

		// Created before the first loadData so the callback can clear and fill it.
		mData = new ArrayList<Map<String, String>>();
		aq.id(R.id.orderafter_btn_more).clicked(this);
		aq.id(R.id.orderafter_callphone).clicked(this);
		aq.id(R.id.orderafter_reorder).clicked(this);
		loadData();
	}

	/**
	 * Rebuilds the promotion rows from scratch; removeAllViews stops rows piling up on each
	 * reload.
	 */
	private void addViewToActContainer() {
		actContainer.removeAllViews();
		for(int i = 0;i < actList.size();i++){
			View v = getLayoutInflater().inflate(R.layout.sg_item_orderafter_act, null);
			TextView acttype = fv(v, R.id.orderafter_acttype);
			TextView content = fv(v, R.id.orderafter_content);

			String hdName = actList.get(i).get("hd_name");
			String rmb = actList.get(i).get("rmb");
			// Names containing the character 减 get a minus-currency prefix, e.g. hd_name "满30减5"
			// with rmb "5" shows "-￥5"; other names show rmb unchanged.
			if(hdName.indexOf("减") >= 0){
				rmb = "-￥" + rmb;
			}
			acttype.setText(hdName);
			content.setText(rmb);
			actContainer.addView(v);
		}
	}

	/**
	 * Parent of the item rows built by addView.
	 */
	private LinearLayout mContView;
	/**
	 * Order items parsed from the "num_copy" array; each map is read for "title", "prices" and
	 * "num".
	 */
	private List<Map<String, String>> mData;
	private OrderProgreesView pro;

	private SharedPreferences sp;
	@Override
	public void onClick(View v) {
		// The phone tag is set from c_phone in loadData; a call is placed only when that tag is
		// non-null and not empty.
		if (v.getId() == R.id.orderafter_callphone && v.getTag() != null) {
			if (!"".equals(v.getTag()))
				Utils.call(this, v.getTag().toString());
		} else if (v.getId() == R.id.orderafter_reorder) {

		} else {
			// Any other click comes from orderafter_btn_more, whose tag setState sets: -2 invalid
			// and -1 cancelled open feedback, 0 placed asks to cancel, 1 accepted and 2 delivering
			// ask to confirm delivery, 3 opens the comment screen.
			int mState = (Integer) v.getTag();
			String id = getIntent().getStringExtra("id");
			switch (mState) {
			case -2:
				skipPage(ActFeedBack.class);
				break;

			case -1:
				skipPage(ActFeedBack.class);
				break;
			case 0:
				delPrompt(id);
				break;
			case 1:
				prompt(id);
				break;
			case 2:
				prompt(id);
				break;
			case 3:
				skipPage(ActComment.class, "id", id);
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The static flag is reset before reloading so a finished comment triggers exactly one
		// refresh.
		if (ActComment.isComment) {
			ActComment.isComment = false;
			mData.clear();
			loadData();
		}
	}

	private void loadData() {
		String id = getIntent().getStringExtra("id");
		String url = Const.URL_SUFFIX_INDEX
				+ String.format("&c=order&f=details_order&id=%s", id);

		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject obj, AjaxStatus status) {
				// Ends the pull-to-refresh animation first, so it stops on network and server
				// failures too.
				mPullRefreshScrollView.onRefreshComplete();
				if (obj == null) {
					toast_net_error();
					return;
				}
				try {
					String code = obj.getString("code");
					String msg = obj.getString("msg");
					// Only code "1" is success; any other code toasts the server message and
					// leaves the screen as it was.
					if ("1".equals(code)) {
						JSONObject result = obj.getJSONObject("result");
						final String cid = result.getString("cid");
						String is_comment = result.getString("is_comment");
						String state = result.getString("state");
						String sendprice = result.getString("sendprice");
						String box_price = result.getString("box_price");
						String price = result.getString("price");
						String companyname = result.getString("companyname");
						String c_phone = result.getString("c_phone");

						// Hides the packing fee row when box_price parses to zero, e.g. "0.00".
						if (Float.parseFloat(box_price) == 0)
							aq.id(R.id.orderafter_boxprice_layout)
									.gone();

						// For cid "0" the detail button is disabled and its label hidden.
						if ("0".endsWith(cid)) {
							aq.id(R.id.orderafter_btn_detail)
									.enabled(false);
							aq.id(R.id.orderafter_tv_detail).gone();
						}
						aq.id(R.id.orderafter_callphone).tag(c_phone);
						aq.id(R.id.orderafter_cname).text(companyname);
						aq.id(R.id.orderafter_boxprice)
								.text("￥" + box_price);
						aq.id(R.id.orderafter_sendprice)
								.text("￥" + sendprice);
						aq.id(R.id.orderafter_totalprice)
								.text("￥" + price);
						// cid is final so this listener can pass it on to ActShoppingDetail.
						aq.id(R.id.orderafter_btn_detail)
								.clicked(new OnClickListener() {
									@Override
									public void onClick(View v) {
										skipPage(ActShoppingDetail.class, cid);
									}
								});
						// Cleared here as well because confOrder reloads without clearing; without
						// this the items would be listed twice.
						mData.clear();
						JSONArray jsonArr = result.getJSONArray("num_copy");
						for (int i = 0; i < jsonArr.length(); i++) {
							Map<String, String> map = Utils
									.createMapFromJsonObject(jsonArr
											.getJSONObject(i));
							mData.add(map);
						}
						actList.clear();
						JSONArray actArray = result.getJSONArray("huodong");
						for (int i = 0; i < actArray.length(); i++) {
							Map<String, String> map = Utils
									.createMapFromJsonObject(actArray
											.getJSONObject(i));
							actList.add(map);
						}
						// An empty promotion list leaves the wrapper as it was and its rows
						// untouched.
						if(actList.size() > 0){
							actContainerMain.setVisibility(View.VISIBLE);
							addViewToActContainer();
						}
						// Runs before orderafter is made visible below, because setState shows its
						// call reminder only while orderafter is still hidden, which limits it to
						// the first load.
						setState(state, is_comment);
						initDetail(result);
						aq.id(R.id.orderafter).visible();
						addView();
					} else {
						toast(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Maps the server state to title, info text, icon, step code and button; the step code drives
	 * both the progress view and the button tag read in onClick.
	 */
	private void setState(String state, String isComment) {
		// The defaults equal the invalid-order case, so an unlisted state shows as invalid but
		// leaves the buttons untouched.
		String title = "无效订单";
		String info = "本次订单无效，欢迎重新下单，感谢您的支持";
		int mState = -2;
		int iv = R.drawable.order_progress_5;
		boolean order_sucess = false;
		// server state -> progress step: 0 placed, 1 done, 2 cancelled, 3 invalid, 4 accepted, 5 delivering
		switch (Integer.parseInt(state)) {
		case 0:
			title = "下单成功";
			info = "下单成功，请耐心等待商户接单，感谢您的支持";
			mState = 0;
			iv = R.drawable.sg_orderdetail_ic_ok;
			aq.id(R.id.orderafter_callphone).visible();
			aq.id(R.id.orderafter_btn_more).visible()
					.text("取消订单").tag(mState);
			order_sucess = true;
			break;
		// Completed orders hide both buttons unless is_comment is "0", in which case the button
		// reappears with tag 3 to open the comment screen.
		case 1:
			title = "已完成";
			info = "订单已完成，感谢您的支持";
			iv = R.drawable.sg_orderdetail_ic_ok;
			mState = 3;
			aq.id(R.id.orderafter_callphone).gone();
			aq.id(R.id.orderafter_btn_more).gone();
			if ("0".equals(isComment)) {
				title = "待评价";
				info = "美食味道怎么样，赶快来评价一下吧！感谢您的支持";
				aq.id(R.id.orderafter_callphone).gone();
				aq.id(R.id.orderafter_btn_more).visible()
						.text("待评价").tag(mState);
			}
			break;
		case 2:
			title = "订单取消";
			info = "您已取消本次订单，欢迎重新下单，感谢您的支持";
			iv = R.drawable.order_progress_6;
			mState = -1;
			aq.id(R.id.orderafter_callphone).gone();
			aq.id(R.id.orderafter_btn_more).visible()
					.text("投诉建议").tag(mState);
			break;
		case 3:
			title = "无效订单";
			info = "本次订单无效，欢迎重新下单，感谢您的支持";
			iv = R.drawable.order_progress_5;
			mState = -2;
			aq.id(R.id.orderafter_callphone).gone();
			aq.id(R.id.orderafter_btn_more).visible()
					.text("投诉建议").tag(mState);
			break;
		case 4:
			title = "商户已接单";
			info = "商户已接收您的订单，正在为您打包中，感谢您的支持";
			iv = R.drawable.order_progress_5;
			mState = 1;
			aq.id(R.id.orderafter_callphone).visible();
			aq.id(R.id.orderafter_btn_more).visible()
					.text("确认送达").tag(mState);
			order_sucess = true;
			break;
		case 5:
			title = "配送中";
			info = "餐厅正在马不停蹄地为您配送中，感谢您的支持";
			iv = R.drawable.sg_orderdetail_ic_ok;
			mState = 2;
			aq.id(R.id.orderafter_callphone).visible();
			aq.id(R.id.orderafter_btn_more).visible()
					.text("确认送达").tag(mState);
			order_sucess = true;
			break;
		}
		// The reminder shows only on the first render, only while the user hasn't opted out, and
		// only for placed, accepted or delivering orders (order_sucess is true only in cases 0, 4
		// and 5).
		if (aq.id(R.id.orderafter).getView().getVisibility() != View.VISIBLE
				&& !sp.getBoolean("ActOrderAfter_Prompt", false)
				&& order_sucess) {
			String prompt_title = "提示";
			String prompt_msg = "打电话催商家还可以快人一步哦!";
			final PromptAlert pa = PromptAlert.createSimpleAlert(this,
					prompt_title, prompt_msg, "确定");
			pa.setCheckBoxVisible(View.VISIBLE);
			pa.getCheckBox().setChecked(false);
			pa.getCheckBox().setText("不再提示");
			pa.getCheckBox().setOnCheckedChangeListener(
					new OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Each toggle writes the flag at once; commit writes synchronously, so
							// the choice holds even if the screen closes right away.
							Editor editor = sp.edit();
							editor.putBoolean("ActOrderAfter_Prompt",
									isChecked);
							editor.commit();
						}
					});
			pa.show();
		}
		aq.id(R.id.orderafter_state_tv).text(title);
		aq.id(R.id.orderafter_state_iv).image(iv);
		aq.id(R.id.orderafter_info).text(info);
		pro.setState(mState);
	}

	/**
	 * Builds a six-line summary; payment "1" is shown as cash on delivery and every other value as
	 * online payment.
	 */
	private void initDetail(JSONObject result) throws JSONException {
		String detail = "";
		String numbers = result.getString("numbers");
		String addtime = result.getString("addtime");
		String payment = result.getString("payment");
		String truename = result.getString("truename");
		String address = result.getString("address");
		String phone = result.getString("phone");
		String payWay = "1".equals(payment) ? "货到付款" : "在线支付";
		String str1 = String.format("订单号：%s\n", numbers);
		String str2 = String.format("下单时间：%s\n", addtime);
		String str3 = String.format("支付方式：%s\n", payWay);
		String str4 = String.format("联系人：%s\n", truename);
		String str5 = String.format("手机号码：%s\n", phone);
		String str6 = String.format("收餐地址：%s", address);
		// Only the last line lacks a trailing newline, so no blank line ends the text.
		detail = str1 + str2 + str3 + str4 + str5 + str6;
		aq.id(R.id.orderafter_detail_tv).text(detail);
	}

	private void addView() {
		mContView.removeAllViews();
		for (int i = 0; i < mData.size(); i++) {
			View convertView = getLayoutInflater().inflate(
					R.layout.sg_item_orderafter, null);
			TextView mTitleView = fv(convertView,
					R.id.orderafter_title);
			TextView mPriceView = fv(convertView,
					R.id.orderafter_price);
			TextView mNumView = fv(convertView, R.id.orderafter_num);
			Map<String, String> map = mData.get(i);
			String title = map.get("title");
			String prices = map.get("prices");
			String num = map.get("num");
			// BigDecimal keeps the line total exact, e.g. prices "12.5" times num "2" gives "25.0"
			// (scales add: 1 + 0).
			BigDecimal pricesBigDecimal = new BigDecimal(prices);
			BigDecimal numDecimal = new BigDecimal(num);
			String total = pricesBigDecimal.multiply(numDecimal).toString();
			mTitleView.setText(title);
			mPriceView.setText("￥" + total);
			mNumView.setText("x" + num);
			mContView.addView(convertView);
		}
	}

	/**
	 * Asks for confirmation of delivery; confOrder runs only after the confirm button is pressed,
	 * and the dialog is dismissed first.
	 */
	private void prompt(final String id) {
		final PromptAlert alert = new PromptAlert(this);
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

	/**
	 * The loading dialog is shown while the request runs; the server message is toasted on both
	 * success and failure.
	 */
	private void confOrder(final String id) {
		String url = Const.URL_SUFFIX_INDEX
				+ "&c=user&f=confirm_order&id=" + id;

		Dialog progress = Utils.createLoadingDialog(this);

		aq.progress(progress).ajax(url, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					public void callback(String url, JSONObject jsonObj,
							AjaxStatus status) {
						if (jsonObj == null) {
							toast_net_error();
						} else {
							try {
								String code = jsonObj.getString("code");
								String msg = jsonObj.getString("msg");
								toast(msg);
								if ("1".equals(code)) {
									// loadData clears the item list itself, so none is cleared
									// here.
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
	 * Warns that an online payment is refunded to the meal card before cancelling; cancelOrder
	 * runs only on confirm.
	 */
	private void delPrompt(final String id) {
		final PromptAlert alert = new PromptAlert(this);
		alert.setTitle("提示");
		alert.setContent("如果您使用的是在线支付，我们会退款到您的饭卡，您确定要取消订单吗？");
		alert.setBtnLeftText("确定");
		alert.setOnBtnLeftClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alert.dismiss();
				cancelOrder(id);
			}
		});
		alert.show();
	}

	private void cancelOrder(final String id) {
		String url = Const.URL_SUFFIX_INDEX
				+ String.format("&c=user&f=user_cancel_order&order_id=%s&userid=%s",
						id, sg.id);

		Dialog progress = Utils.createLoadingDialog(this);
		// The dialog can't be dismissed during the cancel request, so it stays up until the reply
		// arrives.
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);
		aq.progress(progress).ajax(url, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					public void callback(String url, JSONObject jsonObj,
							AjaxStatus status) {
						if (jsonObj == null) {
							toast_net_error();
						} else {
							try {
								String code = jsonObj.getString("code");
								String msg = jsonObj.getString("msg");
								if ("1".equals(code)) {
									String point = jsonObj.getString("point");
									String hongbao = jsonObj
											.getString("hongbao");
									// An empty point or hongbao in the reply keeps the values
									// already held in sg.
									if ("".equals(point))
										point = sg.point;
									if ("".equals(hongbao))
										hongbao = sg.hongbao;

									sg.point = point;
									sg.hongbao = hongbao;
									mData.clear();
									toast(msg);
									loadData();
								} else {
									// Failures are shown in a dialog, not a toast, so the reason
									// stays until dismissed.
									PromptAlert.createSimpleAlert(getAct(),
											"提示", msg, "确定").show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the crop path under the key that onRestoreInstanceState and onRecoveryValue read.
		outState.putString("shareImagePath", shareImagePath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		shareImagePath = savedInstanceState.getString("shareImagePath");
	}

	@Override
	protected void onRecoveryValue(Bundle bundle) {
		// A null bundle leaves shareImagePath as it is.
		if(bundle != null){
			shareImagePath = bundle.getString("shareImagePath");
		}		
	}
	
	/**
	 * Builds a new share panel on each click, offset below the status bar and header; the view
	 * argument is never read, so onActivityResult can pass null.
	 */
	private class ShareClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			shareAlert = new ShareAlert(getAct(), getTemplateStatusBarHeight() + getTemplateHeaderHeight());
			shareAlert.setOnImageClickListener(new OnImageClickListenerImpl());
			shareAlert.show();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked; any result carrying RESULT_CROP is treated as a
		// finished crop.
		if(resultCode == ActChoiceImage.RESULT_CROP){
			// Recreated while the crop screen was open: the share panel is opened again for the
			// cropped image.
			if(shareAlert == null){
				new ShareClickListener().onClick(null);
			}
			shareImagePath = data.getStringExtra("crop_path");
			shareAlert.setImageBitmap(BitmapFactory.decodeFile(shareImagePath));
			// The listener reads the field when called, so a later crop's path is returned without
			// setting the listener again.
			shareAlert.setImagePathListener(new GetImagePathListener() {
				@Override
				public String getPath() {
					return shareImagePath;
				}
			});
		}
	}
	
	/**
	 * Configures ActChoiceImage through its static fields and then launches it; the crop comes
	 * back through onActivityResult.
	 */
	private class OnImageClickListenerImpl implements OnImageClickListener{
		@Override
		public String onClick(RoundedImageView iv) {
			ActChoiceImage.shouldResultActivity = ActOrderAfter.this.getClass();
			// The previous default bitmap is recycled before a new one may be assigned.
			ActChoiceImage.recycleDefaultBitmap();
			if(!TextUtils.isEmpty(shareImagePath)){
				// The current crop, if any, is handed over as the default image.
				ActChoiceImage.defaultBitmap = BitmapFactory.decodeFile(shareImagePath);
			}
			Intent intent = new Intent(getAct(),ActChoiceImage.class);
			Bundle bundle = new Bundle();
			ActChoiceImage.CUSTOM_WIDTH_SIDE_LENGTH = 64;
			ActChoiceImage.CUSTOM_HEIGHT_SIDE_LENGTH = 96;
			bundle.putInt("shape", ActChoiceImage.SHAPE_CUSTOM);
			bundle.putString("shouldSaveImagePath", Const.SHOUGOU_DIRECTORY_CROP);
			intent.putExtras(bundle);
			
			// Request code 10 is not read back; onActivityResult matches on the result code
			// instead.
			startActivityForResult(intent,10);
			// Returns the current path, which is null until the first crop or restore.
			return shareImagePath;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shareAlert exists only if the share panel was opened at least once.
		if(shareAlert != null){
			shareAlert.recycleBitmap();
		}
	}
}
