/*
 * Loads recharge packages from the server, shows them as a selectable list, and charges the chosen
 * package through Alipay or WeChat Pay. getChargeMoney fills moneList, and addView turns it into
 * rows whose taps write the chosen package into config_id, totalRecharge and sendMoney. The
 * confirm dialog calls getOrderNumber, and the order number the server returns goes to
 * rechargeOfZFB or rechargeOfWX according to PAY_METHOD. A successful payment on either path sets
 * isClose and finishes the screen.
 */
package com.valterix.waimai.act;

import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.valterix.waimai.custom.PromptAlert;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;
import com.shougou.kuaican.wxapi.WXPay;
import com.shougou.kuaican.wxapi.WXPayEntryActivity;
import com.shougou.waimai.alipay.SGAlipay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description: 充值界面
 */
public class ActRecharge extends TempBaseActivity implements OnClickListener {

	/**
	 * Row backgrounds, added in the same loop as moneList, so index i here is package i there.
	 */
	private List<View> views = new ArrayList<View>();
	LinearLayout rechargeListLayout;
	/**
	 * One string map per entry of the server's result array, kept in server order.
	 */
	private List<Map<String, String>> moneList = new ArrayList<Map<String, String>>();
	/**
	 * Sent as red_id when the order is requested; it stays empty if the package list never loads.
	 */
	private String config_id = "";
	/**
	 * The amount actually charged; the bonus in sendMoney appears only in the confirm text.
	 */
	private String totalRecharge = "0";
	private String sendMoney = "0";
	/**
	 * Static, so it outlives this screen. A paid Alipay or WeChat recharge here or in
	 * ActRechargeForXLF sets it to true, and initControl sets it back to false.
	 */
	public static boolean isClose = false;
	// 2 = Alipay, 4 = WeChat Pay
	private int PAY_METHOD = 2;
	private LinearLayout ZFBContainer, WXContainer;
	private SGAlipay alipay;

	@Override
	protected void init() {
		// Must run before initControl, since fv and aq look up views inside this layout.
		loadMainUI(R.layout.sg_act_recharge);
		initControl();
	}

	private void initControl() {
		title("钱包充值");
		isClose = false;
		aq.id(R.id.sg_order).visibility(View.VISIBLE);
		aq.id(R.id.sg_order).clicked(this);

		aq.id(R.id.recharge_rechargebutton).clicked(this);

		ZFBContainer = fv(R.id.recharge_zfb_container);
		WXContainer = fv(R.id.recharge_wx_container);

		ZFBContainer.setOnClickListener(this);
		WXContainer.setOnClickListener(this);

		rechargeListLayout = fv(R.id.recharge_changecontainer);

		alipay = new SGAlipay(this, 1);
		alipay.setOnPayListener(paylistener);
		getChargeMoney();
	}

	private void getChargeMoney() {
		String url = Const.URL_SUFFIX_INDEX + "&c=user&f=user_recharge";
		aq.progress(Utils.createLoadingDialog(this)).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject ob, AjaxStatus status) {
				// ob is null when no usable JSON came back; the list and main layout then stay
				// hidden.
				if (ob == null) {
					toast("获取充值列表失败");
				} else {
					try {
						String code = ob.getString("code");
						// Only code "1" counts as success, and any other code shows the server's
						// msg. Parse errors are printed and dropped.
						if ("1".equals(code)) {
							JSONArray array = ob.getJSONArray("result");

							for (int i = 0; i < array.length(); i++) {
								JSONObject obb = array.getJSONObject(i);
								Map<String, String> map = Utils.createMapFromJsonObject(obb);

								moneList.add(map);
							}

							addView();
						} else {
							toast(ob.getString("msg"));
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Asks the server for an order number for config_id and the payment code, then starts the
	 * matching payment. PAY_METHOD is read when the reply arrives, not when the request is sent.
	 */
	private void getOrderNumber() {
		String url = Const.URL_SUFFIX_INDEX + "&c=user&f=red";
		FinalHttp http = new FinalHttp();
		final Dialog dialog = Utils.createLoadingDialog(this);
		// The dialog is shown by hand here, so both onSuccess and onFailure dismiss it.
		dialog.show();
		AjaxParams params = new AjaxParams();
		params.put("red_userid", sg.id);
		params.put("red_id", config_id);
		params.put("payment", PAY_METHOD + "");
		http.post(url, params, new AjaxCallBack<Object>() {

			@Override
			public void onLoading(long count, long current) {
			}

			@Override
			public void onSuccess(Object t) {
				dialog.dismiss();
				try {
					JSONObject ob = new JSONObject(t.toString());
					String code = ob.getString("code");
					if ("1".equals(code)) {
						String orderNumber = ob.getString("result");
						if (PAY_METHOD == 2) {
							rechargeOfZFB(orderNumber);
						} else {
							rechargeOfWX(orderNumber);
						}
					} else {
						// Shows the whole raw response text, not only a msg field.
						toast(t.toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.dismiss();
				toast_net_error();
			}

		});
	}

	private void rechargeOfZFB(String orderNumber) {
		alipay.setOrderNo(orderNumber);
		alipay.pay(getSubject(), getBody(), totalRecharge);
	}

	private void rechargeOfWX(String orderNumber) {
		WXPay pay = new WXPay(this, 1);
		pay.setCont(getSubject());
		pay.setOrderNumber(orderNumber);
		pay.setTotalMoney(totalRecharge);
		pay.startPay();
	}

	private void addView() {
		// Preselects the first package so that confirming without a tap still has an amount; with
		// an empty list the defaults "" and "0" remain.
		if (moneList.size() > 0) {
			config_id = moneList.get(0).get("config_id");
			totalRecharge = moneList.get(0).get("config_add");
			sendMoney = moneList.get(0).get("config_send");
		}
		for (int i = 0; i < moneList.size(); i++) {
			View v = getLayoutInflater().inflate(R.layout.sg_item_recharge, null);
			TextView moneyView = fv(v, R.id.recharge_money);
			TextView sendView = fv(v, R.id.recharge_send);
			LinearLayout itemLayout = fv(v, R.id.sg_item_recharge_bg);
			moneyView.setText("￥" + moneList.get(i).get("config_add"));
			sendView.setText(moneList.get(i).get("config_send"));
			// Only row 0 is highlighted at first; the other rows keep the layout's own background
			// until changeLayoutBG repaints them all.
			if (i == 0) {
				itemLayout.setBackgroundResource(R.drawable.sg_item_recharge_click_bg);
			}

			final int currentIndex = i;
			itemLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View vs) {
					config_id = moneList.get(currentIndex).get("config_id");
					totalRecharge = moneList.get(currentIndex).get("config_add");
					sendMoney = moneList.get(currentIndex).get("config_send");
					changeLayoutBG(currentIndex);
				}
			});
			views.add(itemLayout);
			rechargeListLayout.addView(v);
		}
		aq.id(R.id.recharge_mainlayout).visibility(View.VISIBLE);
	}

	/**
	 * Repaints every row. For example, with position 2 of four rows, row 2 gets the selected
	 * background and rows 0, 1 and 3 get the plain one.
	 */
	private void changeLayoutBG(int position) {
		for (int i = 0; i < views.size(); i++) {
			int bg = R.drawable.sg_item_rechargehistory_bg;
			if (i == position) {
				bg = R.drawable.sg_item_recharge_click_bg;
			}
			views.get(i).setBackgroundResource(bg);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The WeChat result arrives through the static WXPayEntryActivity.isSuccess flag; clearing
		// it first means one payment is acted on only once.
		if (WXPayEntryActivity.isSuccess) {
			WXPayEntryActivity.isSuccess = false;
			isClose = true;
			finish();
		}
	}

	private SGAlipay.OnPayListener paylistener = new SGAlipay.OnPayListener() {

		@Override
		public void onSuccess(Object tag, int errorCode, String errorMsg) {
			isClose = true;
			finish();
		}

		@Override
		public void onFailure(Object tag, int errorCode, String errorMsg) {
			toast(errorMsg);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each payment row sets PAY_METHOD, shows its own check mark and hides the other one.
		case R.id.recharge_zfb_container:
			PAY_METHOD = 2;
			aq.id(R.id.recharge_select_zfb).visibility(View.VISIBLE);
			aq.id(R.id.recharge_select_wx).visibility(View.INVISIBLE);
			break;
		case R.id.recharge_wx_container:
			PAY_METHOD = 4;
			aq.id(R.id.recharge_select_zfb).visibility(View.INVISIBLE);
			aq.id(R.id.recharge_select_wx).visibility(View.VISIBLE);
			break;
		case R.id.recharge_rechargebutton:
			// For example, totalRecharge "100" and sendMoney "20" give a message naming 100 yuan
			// charged and 20 yuan given. The order is requested only from the dialog's left
			// button.
			String cont = "您选择了充值" + totalRecharge + "元赠送" + sendMoney + "元的套餐!";
			final PromptAlert alert = new PromptAlert(this);
			alert.setTitle("确认充值！");
			alert.setContent(cont);
			alert.setBtnLeftText("确认充值");

			alert.setOnBtnLeftClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					getOrderNumber();
					alert.dismiss();
				}
			});
			alert.show();
			break;

		case R.id.sg_order:
			skipPage(ActMyHistory.class);
			break;
		default:
			break;
		}
	}

	private String getSubject() {
		return "您正在使用手购快餐进行支付";
	}

	private String getBody() {
		// For example, totalRecharge "50" gives the body "您将要支付50元".
		return "您将要支付" + totalRecharge + "元";
	}
}
