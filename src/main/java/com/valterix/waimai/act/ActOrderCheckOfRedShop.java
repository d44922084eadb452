/*
 * Builds the confirm-order screen for buying one goods item. init reads the item from the
 * launching intent, shows the quantity, the total and the amount to pay after a threshold
 * reduction or red packet, and wires up the quantity and payment-method controls. Submitting
 * either places the order at once or first opens an SMS verification dialog, which for a guest
 * also registers an account. gotoOrder sends the order and, depending on the payment field, opens
 * the order result page or starts Alipay or WeChat payment. State is shared through the sg session
 * fields, the count, totalMoney, payment and code fields, and the SMS dialog, its timer and the
 * SMS receiver, which init registers and onDestroy unregisters.
 */
package com.valterix.waimai.act;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.valterix.waimai.custom.SGLogin;
import com.valterix.waimai.receiver.SmsReceiver;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.GetSMS;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;
import com.shougou.kuaican.wxapi.WXPay;
import com.shougou.kuaican.wxapi.WXPayEntryActivity;
import com.shougou.waimai.alipay.SGAlipay;
import com.tencent.android.tpush.XGPushConfig;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 立即购买[确认订单]
 */
@SuppressLint("NewApi")
public class ActOrderCheckOfRedShop extends TempBaseActivity implements
		View.OnClickListener {

	/**
	 * Payment codes are sent as the payment parameter of the order request and switched on when
	 * the response arrives. The payment buttons in onClick do not follow this numbering: button 1
	 * sets code 2 and button 3 sets code 1.
	 */
	public static final int PAY_METHOD_1 = 1;
	public static final int PAY_METHOD_2 = 2;
	public static final int PAY_METHOD_3 = 3;
	public static final int PAY_METHOD_4 = 4;
	public static final int PAY_METHOD_5 = 5;

	private TextView nameView, unitView, numView, addView, minusView;// 商品信息
	private TextView totalNumView, totalMoneyView, shouldPayView, actView;// 商品价格信息
	private TextView bottomNumView, bottomTotalMoneyView;
	private LinearLayout actLayout;

	private String goodsId;
	private String goodsName;
	private String goodsUnit;
	/**
	 * Line total held as a BigDecimal string. It starts equal to the unit price because count
	 * starts at 1, and it is recomputed as unit price times count on each quantity change.
	 */
	private String totalMoney;
	private String goodsAct;
	/**
	 * Threshold the line total must reach (m_price) and the reduction amount (hb_price). Both are
	 * parsed as BigDecimal on every recalculation, so they must be numeric strings.
	 */
	private String goodsMan;
	private String goodsMunis;

	private Bundle extras;
	/**
	 * Quantity ordered, sent as num_copy. It starts at 1, and minusShop never lets it drop below
	 * 1.
	 */
	private int count = 1;

	private Dialog dialog = null;
	private Dialog SMSDialog = null;

	/**
	 * The default payment code corresponds to the payment_cb04 option in onClick.
	 */
	private int payment = PAY_METHOD_3;

	private SGAlipay alipay;
	private GetSMS sms = null;
	private SmsReceiver sr;

	private SGLogin login = null;
	/**
	 * SMS verification code kept from the dialog for use by gotoOrder. While it is empty, the
	 * order request leaves out the code parameter.
	 */
	public String code = "";

	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_order_checkofredshop);
		title("确认订单");

		nameView = fv(R.id.shopcheck_title);
		unitView = fv(R.id.shopcheck_unit);
		numView = fv(R.id.shop_num);
		addView = fv(R.id.shop_add);
		minusView = fv(R.id.shop_minus);

		totalNumView = fv(R.id.shopcheck_num);
		totalMoneyView = fv(R.id.shopcheck_totalmoney);
		shouldPayView = fv(R.id.shopcheck_shouldpay);
		actView = fv(R.id.shopcheck_actcont);

		bottomNumView = fv(R.id.ordercheck_nums);
		bottomTotalMoneyView = fv(R.id.ordercheck_total);
		actLayout = fv(R.id.shopcheck_actcont_container);

		if (login == null) {
			login = new SGLogin(this);
		}

		// 短信广播
		// 实例化广播类
		sr = new SmsReceiver();
		// The receiver is registered here and unregistered in onDestroy, so the two calls must
		// stay paired. The highest priority places it first among receivers of this ordered
		// broadcast.
		IntentFilter filter = new IntentFilter();
		// 设置优先级
		filter.setPriority(Integer.MAX_VALUE);
		// 添加短信到达action
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// 注册广播
		registerReceiver(sr, filter);

		// The caller must pass a serializable map under "data" containing all six keys read below.
		// Calling toString on a missing key throws, and init fails.
		extras = getIntent().getExtras();
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) extras
				.getSerializable("data");

		goodsId = map.get("goodsid").toString();
		goodsName = map.get("goodsname").toString();
		goodsUnit = map.get("price").toString();
		totalMoney = goodsUnit;
		goodsAct = map.get("goodstitle").toString();
		goodsMan = map.get("m_price").toString();
		goodsMunis = map.get("hb_price").toString();

		nameView.setText(goodsName);
		unitView.setText("￥" + goodsUnit);
		numView.setText(count + "");
		totalNumView.setText("共( " + count + " 件)");
		totalMoneyView.setText(goodsUnit + "元");
		actView.setText(goodsAct);
		bottomNumView.setText("x " + count);

		// 显示红包
		aq.id(R.id.shopcheck_myhongbao).text(sg.hongbao + "元");
		// Without a logged-in user id, the activity row and the red packet row are hidden. The
		// discount below still reads sg.hongbao either way.
		if (TextUtils.isEmpty(sg.id)) {
			actLayout.setVisibility(View.GONE);
			aq.id(R.id.shopcheck_myhongbao_container).gone();
		}

		BigDecimal man = new BigDecimal(goodsMan);
		BigDecimal minus = new BigDecimal(goodsMunis);
		BigDecimal moneyNow = new BigDecimal(totalMoney);
		BigDecimal hb = new BigDecimal(String.valueOf(sg.hongbao));

		shouldPayView.setText(goodsUnit + "元");
		bottomTotalMoneyView.setText(goodsUnit + "元");
		// This reduction rule is repeated in addShop and minusShop. Once the total reaches the
		// threshold, it subtracts the red packet if that is smaller than the reduction, otherwise
		// the reduction, so it always takes the smaller of the two. Example: total 20, threshold
		// 15, reduction 5 and red packet 3 gives 17.0; red packet 8 gives 15.0. Below the
		// threshold, the plain total set just above stays on screen. Results pass through
		// floatValue, so the text shows float formatting such as 17.0.
		if (moneyNow.floatValue() >= man.floatValue()) {
			if (hb.floatValue() < minus.floatValue()) {
				shouldPayView
						.setText(moneyNow.subtract(hb).floatValue() + "元");
				bottomTotalMoneyView.setText("￥"
						+ moneyNow.subtract(hb).floatValue());
			} else {
				shouldPayView.setText(moneyNow.subtract(minus).floatValue()
						+ "元");
				bottomTotalMoneyView.setText("￥"
						+ moneyNow.subtract(minus).floatValue());
			}
		}

		// Each payment option has both a row id and a checkbox id, and both route to the same case
		// in onClick.
		aq.id(R.id.ordercheck_commit).clicked(this);
		aq.id(R.id.ordercheck_useraddr_layout).clicked(this);
		aq.id(R.id.payment_btn1).clicked(this);
		aq.id(R.id.payment_btn2).clicked(this);
		aq.id(R.id.payment_btn3).clicked(this);
		aq.id(R.id.payment_btn4).clicked(this);
		aq.id(R.id.payment_btn5).clicked(this);
		aq.id(R.id.payment_cb01).clicked(this);
		aq.id(R.id.payment_cb02).clicked(this);
		aq.id(R.id.payment_cb03).clicked(this);
		aq.id(R.id.payment_cb04).clicked(this);
		aq.id(R.id.payment_cb05).clicked(this);

		addView.setOnClickListener(this);
		minusView.setOnClickListener(this);

		// The Alipay result comes back through OnPayListenerImpl.
		alipay = new SGAlipay(this);
		alipay.setOnPayListener(new OnPayListenerImpl());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ordercheck_useraddr_layout:
			// A guest goes to the address form prefilled with the stored defaults in update mode.
			// A logged-in user picks an address from the address list instead.
			if (TextUtils.isEmpty(sg.id)) {
				// 获取系统存储数据
				String phone = login.getDefualPhone();
				String name = login.getDefualName();
				String address = login.getDefualAddress();
				Bundle bundle = new Bundle();
				bundle.putString("addressid", sg.id);
				bundle.putString("type", "update");
				bundle.putString("member", "0");
				bundle.putString("name", name);
				bundle.putString("phone", phone);
				bundle.putString("addr", address);
				skipPage(ActAddrAdd.class, bundle);
				return;
			}
			skipPage(ActAddrList.class);
			break;
		case R.id.shop_minus:
			minusShop();
			break;
		case R.id.shop_add:
			addShop();
			break;

		// Each case checks its own box and clears the other four, so exactly one option looks
		// selected, then records the matching payment code.
		case R.id.payment_btn1:
		case R.id.payment_cb01:
			aq.id(R.id.payment_cb01).checked(true);
			aq.id(R.id.payment_cb02).checked(false);
			aq.id(R.id.payment_cb03).checked(false);
			aq.id(R.id.payment_cb04).checked(false);
			aq.id(R.id.payment_cb05).checked(false);
			payment = PAY_METHOD_2; // 支付宝
			break;
		case R.id.payment_btn2:
		case R.id.payment_cb02:
			aq.id(R.id.payment_cb01).checked(false);
			aq.id(R.id.payment_cb02).checked(true);
			aq.id(R.id.payment_cb03).checked(false);
			aq.id(R.id.payment_cb04).checked(false);
			aq.id(R.id.payment_cb05).checked(false);
			payment = PAY_METHOD_4; // 微信
			break;
		case R.id.payment_btn3:
		case R.id.payment_cb03:
			aq.id(R.id.payment_cb01).checked(false);
			aq.id(R.id.payment_cb02).checked(false);
			aq.id(R.id.payment_cb03).checked(true);
			aq.id(R.id.payment_cb04).checked(false);
			aq.id(R.id.payment_cb05).checked(false);
			payment = PAY_METHOD_1; // 货到付款
			break;
		case R.id.payment_btn4:
		case R.id.payment_cb04:
			aq.id(R.id.payment_cb01).checked(false);
			aq.id(R.id.payment_cb02).checked(false);
			aq.id(R.id.payment_cb03).checked(false);
			aq.id(R.id.payment_cb04).checked(true);
			aq.id(R.id.payment_cb05).checked(false);
			payment = PAY_METHOD_3; // 余额支付
			break;
		case R.id.payment_btn5:
		case R.id.payment_cb05:
			aq.id(R.id.payment_cb01).checked(false);
			aq.id(R.id.payment_cb02).checked(false);
			aq.id(R.id.payment_cb03).checked(false);
			aq.id(R.id.payment_cb04).checked(false);
			aq.id(R.id.payment_cb05).checked(true);
			payment = PAY_METHOD_5; // xlf_money 支付
			break;
		case R.id.ordercheck_commit:
			// 未登录或资料不全，且系统未存储手机号时跳转到添加配送地址
			if (TextUtils.isEmpty(sg.id)||TextUtils.isEmpty(sg.app_phone)||TextUtils.isEmpty(sg.addr)) {
				// When a phone number is stored, the code falls through to the checks below. A
				// guest with saved defaults therefore goes to SMS verification rather than to the
				// add-address page.
				String phone = login.getDefualPhone();
				if (TextUtils.isEmpty(phone)) {
					Bundle bundle = new Bundle();
					bundle.putString("addressid", sg.id);
					bundle.putString("type", "add");
					bundle.putString("member", "0");
					bundle.putString("name", "");
					bundle.putString("phone", "");
					bundle.putString("addr", "");
					skipPage(ActAddrAdd.class, bundle);
					return;
				}
			}

			// There are three outcomes. A logged-in user whose phone matches the delivery phone
			// orders directly. A logged-in user with a different delivery phone is verified by SMS
			// with type "5" first. A guest is verified by SMS with type "4" and registered before
			// the order. sg.phone must be non-null whenever sg.id is set.
			if (!TextUtils.isEmpty(sg.id)) { // 已经登陆
				if (sg.phone.equals(sg.app_phone)) { // 并且手机号相同，直接下单
					gotoOrder(sg.app_phone, sg.truename, sg.addr);
				} else {
					// 弹出动态验证对话框
					getSMSDialog(sg.truename, sg.addr, sg.app_phone, "5", false);
				}
			} else {
				// 弹出动态验证对话框
				getSMSDialog(sg.truename, sg.addr, sg.app_phone, "4", true);
			}
		}
	}

	// 增加商品数量
	private void addShop() {
		// BigDecimal multiply keeps the price's scale: unit "12.50" with count 3 gives "37.50".
		count += 1;
		BigDecimal price = new BigDecimal(goodsUnit);
		BigDecimal b_goodsNum = new BigDecimal(count + "");
		totalMoney = price.multiply(b_goodsNum) + "";

		BigDecimal moneyNow = new BigDecimal(totalMoney);
		BigDecimal man = new BigDecimal(goodsMan);
		BigDecimal minus = new BigDecimal(goodsMunis);
		BigDecimal hb = new BigDecimal(String.valueOf(sg.hongbao));

		numView.setText(count + "");
		totalNumView.setText("共( " + count + " 件)");
		totalMoneyView.setText(totalMoney + "元");
		bottomNumView.setText("x " + count);
		bottomTotalMoneyView.setText("￥" + totalMoney + "元");
		shouldPayView.setText(totalMoney + "元");
		if (moneyNow.floatValue() >= man.floatValue()) { // 达到满减金额
			if (hb.floatValue() < minus.floatValue()) { // 红包小于减免金额
				shouldPayView.setText(moneyNow.subtract(hb).floatValue() + "元");
				bottomTotalMoneyView.setText("￥" + moneyNow.subtract(hb).floatValue() + "元");
			} else {
				shouldPayView.setText(moneyNow.subtract(minus).floatValue()
						+ "元");
				bottomTotalMoneyView.setText("￥" + moneyNow.subtract(minus).floatValue()
						+ "元");
			}
		}
	}

	// 减少商品数量
	private void minusShop() {
		// At count 1 the tap does nothing, so the quantity and all labels stay unchanged.
		if (count > 1) {
			count -= 1;
			BigDecimal price = new BigDecimal(goodsUnit);
			BigDecimal b_goodsNum = new BigDecimal(count + "");
			totalMoney = price.multiply(b_goodsNum) + "";

			BigDecimal moneyNow = new BigDecimal(totalMoney);
			BigDecimal man = new BigDecimal(goodsMan);
			BigDecimal minus = new BigDecimal(goodsMunis);
			BigDecimal hb = new BigDecimal(String.valueOf(sg.hongbao));

			numView.setText(count + "");
			totalNumView.setText("共( " + count + " 件)");
			totalMoneyView.setText(totalMoney + "元");
			bottomNumView.setText("x " + count);
			bottomTotalMoneyView.setText("￥" + totalMoney + "元");
			shouldPayView.setText(totalMoney + "元");

			if (moneyNow.floatValue() >= man.floatValue()) { // 达到满减金额
				if (hb.floatValue() < minus.floatValue()) { // 红包小于减免金额
					shouldPayView.setText(moneyNow.subtract(hb).floatValue()
							+ "元");
					bottomTotalMoneyView.setText("￥" + moneyNow.subtract(hb).floatValue()
							+ "元");
				} else {
					shouldPayView.setText(moneyNow.subtract(minus)
							.floatValue() + "元");
					bottomTotalMoneyView.setText("￥" + moneyNow.subtract(minus)
							.floatValue() + "元");
				}
			}
		}
	}

	/**
	 * 动态验证
	 */
	private void getSMSDialog(final String shouHuoRenEdt,
			final String addressEdt, final String phone, final String type,
			final Boolean isThrough) {
		// The Dialog object is reused until it is closed, but each call inflates a fresh layout
		// and sets it as content. The listeners below therefore always bind to the views currently
		// shown.
		if (SMSDialog == null) {
			SMSDialog = new Dialog(ActOrderCheckOfRedShop.this,
					R.style.LoadingAlertStyle);
		}
		View v = getLayoutInflater().inflate(R.layout.sg_dialog_ordergetmsg,null);
		// 获取Dialog的Window对象
		Window window = SMSDialog.getWindow();
		window.setContentView(v);

		window.setGravity(Gravity.CENTER);
		SMSDialog.setCanceledOnTouchOutside(false);
		SMSDialog.show();

		final View viewlayout = v;
		// GetSMS is created once and bound to the send button of the view current at that moment.
		// Showing the dialog requests a code immediately.
		if (sms == null) {
			sms = new GetSMS(ActOrderCheckOfRedShop.this, fv(v,
					R.id.getmsg_send), type);
		}
		sms.getSms(phone);

		final ImageView closeView = fv(v, R.id.getmsg_close);
		final Button getMsg = fv(v, R.id.getmsg_send);
		final Button submit = fv(v, R.id.submit_msg);
		final TextView phoneView = fv(v, R.id.getmsg_phonenumber);
		final EditText codeEdit = fv(v, R.id.getmsg_code); // 验证
		phoneView.setText(phone);

		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nulling both the dialog and sms here makes the next getSMSDialog call build a
				// new dialog and a new GetSMS tied to the new send button.
				if (SMSDialog != null && SMSDialog.isShowing()) {
					SMSDialog.dismiss();
					SMSDialog = null;

					if (sms != null) {
						sms.setStopTimer(true);// 停止计时器
						sms = null;
					}
				}
			}
		});

		getMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If a close has nulled sms, a fresh one is created on this dialog's send button
				// before the code is requested again.
				if (sms == null) {
					sms = new GetSMS(ActOrderCheckOfRedShop.this, fv(
							viewlayout, R.id.getmsg_send), type);
				}
				sms.getSms(phone);
			}
		});

		// Setting this listener replaces any earlier one, so a code from an incoming SMS fills the
		// field of the most recently opened dialog.
		sr.setOnSmsListener(new SmsReceiver.OnSmsListener() {
			@Override
			public void callback(String sender, String body, String code) {
				if (codeEdit != null) {
					codeEdit.setText(code);
					codeEdit.setSelection(codeEdit.getText().length());
				}
			}
		});

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = codeEdit.getText().toString().trim(); // 验证码
				if (TextUtils.isEmpty(code)) {
					toast("请输入验证码");
				} else {
					// For a guest, aotuRegister registers the account and then places the order.
					// For a logged-in user, the code is stored in the field so that gotoOrder adds
					// it to the request.
					if (isThrough) { // 注册
						aotuRegister(shouHuoRenEdt, addressEdt, phone, code);
					} else {
						// 将code暂存，给下单使用
						ActOrderCheckOfRedShop.this.code = codeEdit.getText()
								.toString();
						gotoOrder(phone, shouHuoRenEdt.trim(), addressEdt);
					}
				}

			}
		});
	}

	// 注册
	private void aotuRegister(final String name, final String addressEdt,
			final String phoneNumber, final String code) {
		// Registration is requested with the phone number, the SMS code and the push token from
		// XGPushConfig, each URL-encoded.
		String url = Const.URL_SUFFIX_INDEX
				+ "&c=order&f=user_order_reg&phone=%s" + "&code=%s"
				+ "&user_pushid=%s&is_app=0";
		url = String.format(url, encodeParam(phoneNumber), encodeParam(code),
				encodeParam(XGPushConfig.getToken(getApplicationContext())));
		Dialog dialog = Utils.createLoadingDialog(ActOrderCheckOfRedShop.this);
		aq.progress(dialog).ajax(url, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject ob,
							AjaxStatus status) {
						if (ob == null) {
							toast_net_error();
						}
						try {
							// On code "1", the new user's id, name and phone go into the session
							// and the stored credentials, then the order is placed with the
							// address entered earlier. Any other code shows the server's msg. JSON
							// errors are caught and only printed.
							String code = ob.getString("code");
							if ("1".equals(code)) {
								JSONObject obb = ob.getJSONObject("result");
								String phone = obb.getString("phone");
								// These reads discard their results, but they still throw
								// JSONException when a key is missing, which skips the login and
								// order steps.
								obb.getString("app_phone");
								String psw = obb.getString("password");
								String id = obb.getString("userid");
								obb.getString("truename");
								String usename = obb.getString("username");
								obb.getString("address");

								sg.id = id;
								sg.name = usename;
								sg.phone = phone;

								// The phone is stored first with an empty plain password, then
								// with the password returned by the server.
								login.setPhoneAndPassWord(phone, "");
								login.setPhoneAndMD5PassWord(phone, psw);
								gotoOrder(phone, sg.truename, addressEdt);
							} else {
								toast(ob.getString("msg"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 重置微信支付和充值的状态标记
		if (WXPayEntryActivity.isSuccess || ActRecharge.isClose) {
			WXPayEntryActivity.isSuccess = false;
			ActRecharge.isClose = false;
		}

		// On every resume, a guest's delivery contact is reloaded from the stored defaults, so the
		// header below reflects whatever is stored at that moment.
		if (TextUtils.isEmpty(sg.id)) {
			// 获取系统存储数据
			String phone = login.getDefualPhone();
			String name = login.getDefualName();
			String address = login.getDefualAddress();
			sg.app_phone = phone;
			sg.truename = name;
			sg.addr = address;
		}

		aq.id(R.id.ordercheck_point).text("￥" + sg.point); // 积分
		aq.id(R.id.ordercheck_xlf_money).text("￥" + sg.xlf_money); // xlf_money 余额

		// The literal text "null" is treated the same as an empty address.
		if (TextUtils.isEmpty(sg.addr) || "null".equals(sg.addr)) {
			aq.id(R.id.ordercheck_username).text("").visibility(View.GONE);
			aq.id(R.id.ordercheck_useraddr).text("添加配送收货地址");
		} else {
			aq.id(R.id.ordercheck_username).text(
					String.format("%s  %s", sg.truename, sg.app_phone)).visibility(View.VISIBLE);
			aq.id(R.id.ordercheck_useraddr).text(
					String.format("配送地址:%s", sg.addr));

		}
	}

	/**
	 * 提交订单
	 * 
	 * @param phone
	 * @param name
	 * @param address
	 */
	private void gotoOrder(final String phone, final String name,
			final String address) {
		String url = "";
		// The code parameter is added only when a verification code was kept from the SMS dialog.
		// num_copy carries count through %s.
		if (TextUtils.isEmpty(this.code)) {
			url = Const.URL_SUFFIX_INDEX
					+ String.format(
							"&c=mall&f=user_order&userid=%s&username=%s&phone=%s"
									+ "&truename=%s&address=%s&num_copy=%s"
									+ "&payment=%d&goodsid=%s", encodeParam(sg.id),
							encodeParam(sg.name), encodeParam(phone),
							encodeParam(name), encodeParam(address), count,
							payment, encodeParam(goodsId));
		} else {
			url = Const.URL_SUFFIX_INDEX
					+ String.format(
							"&c=mall&f=user_order&userid=%s&username=%s&phone=%s"
									+ "&truename=%s&address=%s&num_copy=%s"
									+ "&payment=%d&goodsid=%s&code=%s",
							encodeParam(sg.id), encodeParam(sg.name),
							encodeParam(phone), encodeParam(name),
							encodeParam(address), count, payment,
							encodeParam(goodsId), encodeParam(code));
		}
		// The user cannot dismiss this loading dialog, so the screen stays blocked until the
		// request returns.
		Dialog loading = Utils.createLoadingDialog(ActOrderCheckOfRedShop.this);
		loading.setCancelable(false);
		loading.setCanceledOnTouchOutside(false);
		aq.progress(loading).ajax(url, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if (object == null) {
							toast_net_error();
						} else {
							try {
								String code = object.getString("code");
								String msg = object.getString("msg");
								if ("1".equals(code)) {
									// On success, the SMS dialog and its countdown are torn down,
									// so a later submit starts with a fresh dialog.
									if (dialog != null && dialog.isShowing()) {
										dialog.dismiss();
										dialog = null;
									}

									if (SMSDialog != null
											&& SMSDialog.isShowing()) {
										SMSDialog.dismiss();
										SMSDialog = null;
										if (sms != null) {
											sms.setStopTimer(true);// 停止计时器
											sms = null;
										}
									}

									JSONObject result = object
											.getJSONObject("result");
									String order_id = result
											.getString("order_id");
									String order_number = result
											.getString("order_number");
									String order_price = result
											.getString("order_price");

									// Cash on delivery, balance and xlf_money orders go straight
									// to the order result page. Balance refreshes point and
									// hongbao from the response, and xlf_money refreshes its own
									// balance. Alipay and WeChat start their payment flows using
									// the server's order number and price.
									switch (payment) {
									case PAY_METHOD_1: // 货到付款
										skipPage(ActOrderAfter.class, "id",
												order_id);
										break;
									case PAY_METHOD_2: // 支付宝在线支付
										alipay.setOrderNo(order_number);
										// onSuccess in OnPayListenerImpl receives this tag back as
										// the order id to open.
										alipay.setTag(order_id);
										alipay.pay(getSubject(),
												getBody(order_price),
												order_price);
										break;
									case PAY_METHOD_3: // 余额支付
										String point = result
												.getString("point");
										String hongbao = result
												.getString("hongbao");
										sg.point = point;
										sg.hongbao = hongbao;
										skipPage(ActOrderAfter.class, "id",
												order_id);
										break;
									case PAY_METHOD_4:
										WXPay pay = new WXPay(
												ActOrderCheckOfRedShop.this);
										pay.setCont(getSubject());
										pay.setOrderNumber(order_number);
										pay.setTotalMoney(order_price);
										// The order id is handed over through a static field of
										// WXPay rather than through the pay instance.
										WXPay.order_id = order_id;
										pay.startPay();
										break;
									case PAY_METHOD_5: // xlf_money 支付
										sg.xlf_money = result.getString("xlf_money");
										skipPage(ActOrderAfter.class, "id",
												order_id);
										break;
									}

									// These labels are refreshed after every successful order,
									// whatever the payment method.
									aq.id(R.id.ordercheck_point).text(
											"￥" + sg.point);
									aq.id(R.id.ordercheck_xlf_money).text(
											"￥" + sg.xlf_money);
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

	// URL 参数编码
	private static String encodeParam(String value) {
		// String.valueOf turns null into the text "null", which is then encoded. Every Java
		// platform must support UTF-8, so the catch returning the raw text is only a fallback.
		String text = String.valueOf(value);
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	// 商品标题
	private String getSubject() {
		return "示例商城-在线付款";
	}

	// 付款信息
	private String getBody(String price) {
		return String.format("您将要支付%s元", price);
	}

	private class OnPayListenerImpl implements SGAlipay.OnPayListener {
		@Override
		public void onSuccess(Object tag, int errorCode, String errorMsg) { // 支付成功跳转到订单后
			// The tag is the order id set through setTag in gotoOrder.
			skipPage(ActOrderAfter.class, "id", tag.toString());
			toast("支付成功");
		}

		@Override
		public void onFailure(Object tag, int errorCode, String errorMsg) {
			toast(errorMsg);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The countdown is stopped so it does not outlive the screen, and the SMS receiver
		// registered in init is released.
		if (sms != null) {
			sms.setStopTimer(true);// 停止计时器
		}
		unregisterReceiver(sr);
	}
}
