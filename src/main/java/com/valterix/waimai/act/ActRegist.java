/*
 * Handles user sign-up. One button checks the phone number and asks a GetSMS helper for a
 * verification code. The other validates every field and sends them URL-encoded in one request. An
 * SmsReceiver is registered in init and writes the code into its field when its callback fires;
 * onDestroy unregisters it, so those two must stay paired. A reply with code "1" sets the static
 * isRegist flag, passes the phone and password to SGLogin and finishes the activity.
 */
package com.valterix.waimai.act;

import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.valterix.waimai.custom.SGLogin;
import com.valterix.waimai.receiver.SmsReceiver;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.GetSMS;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ActRegist extends TempBaseActivity implements
		View.OnClickListener, SmsReceiver.OnSmsListener {

	private GetSMS sms = null;
	/**
	 * Static, so it outlives this activity; it is reset to false in init and set to true only
	 * after the server answers code "1".
	 */
	public static boolean isRegist = false;
	private SmsReceiver sr;

	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_regist);
		title("注册");
		isRegist = false;
		aq.id(R.id.regist_send).clicked(this);
		aq.id(R.id.regist).clicked(this);
		sr = new SmsReceiver();
		sr.setOnSmsListener(this);
		// 这里设置这个广播优先级最高 在放了短信的手机号码到编辑框后就会直接显示验证码
		IntentFilter filter = new IntentFilter();
		// Priority only orders delivery among receivers of the SMS_RECEIVED broadcast; a larger
		// value is delivered earlier.
		filter.setPriority(Integer.MAX_VALUE);
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		registerReceiver(sr, filter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.regist_send:
			checkSendInfo();
			break;

		case R.id.regist:
			checkRegistInfo();
			break;

		default:
			break;
		}
	}

	@Override
	public void callback(String sender, String body, String code) {
		aq.id(R.id.regist_code).text(code);
	}

	private void checkRegistInfo() {
		String name = aq.id(R.id.regist_name).getText().toString();
		String code = aq.id(R.id.regist_code).getText().toString();
		String phone = aq.id(R.id.regist_phone).getText().toString();
		String pwd = aq.id(R.id.regist_pwd).getText().toString();
		String pwd2 = aq.id(R.id.regist_pwd2).getText().toString();

		// Checks stop at the first failure, so each tap shows at most one toast.
		if (TextUtils.isEmpty(code)) {
			toast("请输入验证码");
		} else if (TextUtils.isEmpty(code)) {
			toast("您输入的验证码不正确");
		} else if ("".equals(name)) {
			toast("请输入用户名");
		} else {
			// Accepts exactly 11 digits starting with 13, 15 or 18: "13812345678" matches, while
			// "14712345678" or any 10-digit number fails.
			String regex = "^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$";
			Pattern p;
			Matcher m;
			p = Pattern.compile(regex);
			m = p.matcher(phone);
			boolean b = m.matches();
			if (!b) {
				toast("请输入正确的手机号码");
			} else if (pwd.length() < 6 || pwd.length() > 16) {
				toast("密码长度必须在6~16之间");
			} else if (!pwd.equals(pwd2)) {
				toast("两次密码不一致");
			} else {
				goRegist();
			}
		}
	}

	private void goRegist() {

		String name = aq.id(R.id.regist_name).getText().toString();
		final String phone = aq.id(R.id.regist_phone).getText().toString();
		final String pwd = aq.id(R.id.regist_pwd).getText().toString();
		String pwd2 = aq.id(R.id.regist_pwd2).getText().toString();
		String invitation = aq.id(R.id.regist_invitation_code).getText()
				.toString();
		String code = aq.id(R.id.regist_code).getText().toString();
		// User input is URL-encoded, is_app is always 0, and the device id from Utils.getOnlyId is
		// inserted unencoded.
		String url = Const.URL_SUFFIX_INDEX
				+ String.format(
						"&c=user&f=register&username=%s&password=%s&password_two=%s&phone=%s&is_app=%s&tjr_id=%s&phone_id=%s&code=%s",
						encode(name), encode(pwd), encode(pwd2), encode(phone),
						"0", encode(invitation), Utils.getOnlyId(this),
						encode(code));
		aq.progress(Utils.createLoadingDialog(this)).ajax(url,
				JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if (object == null) {
							toast_net_error();
						} else {
							try {
								// Both keys are read before code is tested, so a reply missing
								// either one lands in the catch and the user sees no toast.
								String code = object.getString("code");
								String msg = object.getString("msg");
								if ("1".equals(code)) {
									isRegist = true;
									new SGLogin(ActRegist.this)
											.setPhoneAndPassWord(phone, pwd);
									toast("注册成功");
									finish();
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

	private static String encode(String value) {
		try {
			// Example: "a b&c" becomes "a+b%26c". Every Java platform must support UTF-8, so the
			// catch only wraps a checked exception.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private void checkSendInfo() {
		String phone = aq.id(R.id.regist_phone).getText().toString();

		if ("".equals(phone)) {
			toast("请输入您的手机号码");
		} else {
			String regex = "^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$";
			Pattern p;
			Matcher m;
			p = Pattern.compile(regex);
			m = p.matcher(phone);
			boolean b = m.matches();
			if (!b) {
				toast("请输入正确的手机号码");
			} else {
				// The helper is built on the first valid request, given the send button, and
				// reused for later taps.
				if (sms == null) {
					sms = new GetSMS(this, fv(R.id.regist_send), "1");
				}
				sms.getSms(phone);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// sms is still null if no valid code request was ever made.
		if (sms != null) {
			sms.setStopTimer(true);
		}
		
		unregisterReceiver(sr);
	}
}
