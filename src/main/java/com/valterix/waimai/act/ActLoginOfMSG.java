/*
 * Login by SMS code. The user enters a phone number and asks GetSMS to send a code. An
 * SmsReceiver, registered in init and unregistered in onDestroy, fills the code field when a
 * message is parsed. The next button sends the phone, the code and the push token to the server.
 * On success, the returned phone and password hash are saved through SGLogin with an empty plain
 * password, so ActLogin later shows and reuses the hash.
 */
package com.valterix.waimai.act;

import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.valterix.waimai.custom.SGLogin;
import com.valterix.waimai.receiver.SmsReceiver;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.GetSMS;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;
import com.tencent.android.tpush.XGPushConfig;

import org.json.JSONObject;

public class ActLoginOfMSG extends TempBaseActivity implements OnClickListener,
		SmsReceiver.OnSmsListener {

	private SmsReceiver sr;
	private GetSMS sms = null;
	/**
	 * Set from the input field in onClick just before autoRegiste runs, which formats it into the
	 * request URL.
	 */
	private String code = "";

	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_loginofmsg);
		title("短信验证码登陆");
		sr = new SmsReceiver();
		sr.setOnSmsListener(this);
		IntentFilter filter = new IntentFilter();
		// Maximum priority lets this receiver get SMS_RECEIVED early when the broadcast is
		// delivered in priority order.
		filter.setPriority(Integer.MAX_VALUE);
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		registerReceiver(sr, filter);

		aq.id(R.id.msg_send).clicked(this);
		aq.id(R.id.msg_next).clicked(this);
	}

	private void check() {
		String phone = aq.id(R.id.msg_phone).getText().toString();
		if ("".equals(phone)) {
			toast("请输入手机号码");
		} else {
			// A new GetSMS is made on each press, and only the latest is kept. onDestroy stops
			// that one's timer.
			sms = new GetSMS(this, fv(R.id.msg_send), "4");
			sms.getSms(phone);
		}
	}

	private void autoRegiste(String phone) {

		// The query carries the phone, the code typed or filled by SMS, and the current XG push
		// token; no password is sent.
		String url = String.format(
				Const.URL_SUFFIX_INDEX
						+ "&c=order&f=user_order_reg&phone=%s&code=%s&user_pushid=%s&is_app=0",
				phone, code, XGPushConfig.getToken(getApplicationContext()));
		aq.progress(Utils.createLoadingDialog(ActLoginOfMSG.this)).ajax(url,
				JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject ob,
							AjaxStatus status) {
						if (null == ob) {
							toast_net_error();
							return;
						} else {
							try {
								// This local code is the server's status and hides the field
								// holding the SMS code.
								String code = ob.getString("code");
								if ("1".equals(code)) {
									JSONObject obb = ob.getJSONObject("result");
									String phone = obb.getString("phone");
									String psw = obb.getString("password");
									SGLogin login = new SGLogin(
											ActLoginOfMSG.this);
									// The plain password is blanked before the hash is stored, so
									// ActLogin.onResume falls back to showing the hash.
									login.setPhoneAndPassWord(phone, "");
									login.setPhoneAndMD5PassWord(phone, psw);
									toast("验证成功");
									finish();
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.msg_send:
			check();
			break;

		case R.id.msg_next:
			code = aq.id(R.id.msg_code).getText().toString();
			if (TextUtils.isEmpty(code)) {
				toast("请输入验证码");
			} else {
				autoRegiste(aq.id(R.id.msg_phone).getText().toString());
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sms != null) {
			sms.setStopTimer(true);
		}
		unregisterReceiver(sr);
	}

	@Override
	public void callback(String sender, String body, String code) {
		// Only the parsed code is used; the user still has to press next to log in.
		aq.id(R.id.msg_code).text(code);
	}
}
