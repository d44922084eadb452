/*
 * Runs a two-step password recovery: the user requests an SMS verification code for a phone
 * number, enters or has auto-filled that code, then sets a new password that is sent to the server
 * with the phone and code. An SmsReceiver registered in init feeds incoming codes into the shared
 * code field and input box through callback, and onDestroy unregisters it. After a successful send
 * request, a background Timer ticks each second and posts to timerHanlder, which updates the send
 * button on the UI thread until the 60-second lockout ends.
 */
package com.valterix.waimai.act;

import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.valterix.waimai.custom.SGLogin;
import com.valterix.waimai.receiver.SmsReceiver;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ActFindPwd extends TempBaseActivity implements View.OnClickListener,
		SmsReceiver.OnSmsListener {

	private String code = "";// 记录短信中的验证码

	private boolean stopTimer = false;// 标记页面是否调用onDestroy的方法

	private static final long DELAY = 0;// 延时多少毫秒触发

	private static final long PERIOD = 1000;// 多长时间执行一次

	private Timer t = null;

	private SmsReceiver sr;// 短信广播接收器的对象

	private static final int MIN_SECONDS = 0;// 最小秒数

	private static final int MAX_SECONDS = 60;// 最大秒数

	private int seconds;// 记录每次计算的秒数

	/**
	 * Created with the activity so its messages run on the UI thread, and the timer thread never
	 * touches views directly; arg1 equal to MIN_SECONDS means the countdown is still running and 1
	 * means it has finished.
	 */
	private Handler timerHanlder = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case MIN_SECONDS:
				aq.id(R.id.find_send).text(
						seconds + "秒后可重新发送");
				aq.id(R.id.find_send).enabled(false);
				aq.id(R.id.find_send)
						.background(R.drawable.sg_not_can_click);
				break;

			case 1:
				aq.id(R.id.find_send).text(
						"发送验证码");
				aq.id(R.id.find_send).enabled(true);
				aq.id(R.id.find_send)
						.background(R.drawable.sg_login_btn_bg_style);
				break;
			}
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void init() {

		loadMainUI(R.layout.sg_act_find_pwd);

		title("找回密码");

		String text = "收不到验证码？请重新<font color='#FF3716'>发送验证码</font>";
		aq.id(R.id.find_prompt).text(Html.fromHtml(text));

		aq.id(R.id.find_next).clicked(this);
		aq.id(R.id.find_send).clicked(this);
		aq.id(R.id.reset).clicked(this);

		// Listens for the system SMS_RECEIVED broadcast with this activity as listener, so
		// callback fills in the code; the matching unregisterReceiver is in onDestroy.
		sr = new SmsReceiver();
		sr.setOnSmsListener(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		registerReceiver(sr, filter);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.find_send:
			checkSendInfo();
			break;

		case R.id.find_next:

			String code = aq.id(R.id.find_code).getText().toString();

			if (TextUtils.isEmpty(code)) {
				toast("请输入验证码");
				break;
			}

			// A mismatch is only rejected once an SMS code has been captured; otherwise the typed
			// code is accepted here and goes to the server in goReset.
			if (!code.equals(this.code) && !TextUtils.isEmpty(this.code)) {
				toast("您输入的验证码不正确");
				break;
			}

			// 跳到下一步设置新密码
			aq.id(R.id.find_layout).gone();
			aq.id(R.id.reset_layout).visible();
			break;

		case R.id.reset:

			checkResetPwd();

			break;
		}
	}

	/**
	 * 判断手机号码是否正确
	 */
	private void checkSendInfo() {

		String phone = aq.id(R.id.find_phone).getText().toString();

		if ("".equals(phone)) {
			toast("请输入您的手机号码");
			return;
		}

		// Accepts 11 digits starting with 13, 15 or 18: 13912345678 passes, while 14912345678 and
		// the 10-digit 1391234567 fail.
		String regex = "^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$";
		Pattern p = Pattern.compile(regex);
		Matcher match = p.matcher(phone);

		if (!match.matches()) {
			toast("请输入正确的手机号码");
			return;
		}

		// Drops any code from an earlier SMS so it cannot satisfy the find_next check after a new
		// request.
		code = "";

		getSms(phone);
	}

	@Override
	public void callback(String sender, String body, String code) {
		this.code = code;
		aq.id(R.id.find_code).text(this.code);
	}

	/**
	 * 发送验证码
	 * 
	 * @param phone
	 */
	private void getSms(String phone) {

		String url = Const.URL_SUFFIX_INDEX
				+ "&c=feedback&f=return_code&type=2&phone=" + phone;

		aq.progress(Utils.createLoadingDialog(this)).ajax(url,
				JSONObject.class, new AjaxCallback<JSONObject>() {

					public void callback(String url, JSONObject jsonObj,
							AjaxStatus status) {

						if (null == jsonObj) {
							toast_net_error();
							return;
						}

						code = "";

						try {
							String _code = jsonObj.getString("code");
							String msg = jsonObj.getString("msg");

							// The server signals failure with code "0" and a message to show; any
							// other code counts as sent and starts the lockout.
							if ("0".equals(_code)) {

								toast(msg);

							} else {
								toast("验证码发送成功，请注意查看短信");

								aq.id(R.id.find_send).enabled(false);
								aq.id(R.id.find_send).background(
										R.drawable.sg_not_can_click);

								timer();

							}

						} catch (JSONException e) {
						}
					}
				});
	}

	/*
	 * 验证验证码是否正确
	 */
	private void checkCode() {

	}

	/**
	 * 开始计时器
	 */
	private void timer() {
		t = new Timer(true);

		stopTimer = false;

		seconds = MAX_SECONDS;

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();

				// The task runs at once (DELAY 0) and then every PERIOD, so the first tick shows
				// 59 and the 60th tick reaches 0 and re-enables the button.
				seconds--;

				msg.arg1 = MIN_SECONDS;

				if (seconds == 0) {
					msg.arg1 = 1;
					timerHanlder.sendMessage(msg);
					cancel();
					t.cancel();
				} else {
					timerHanlder.sendMessage(msg);
					// stopTimer is set by onDestroy, so after the screen closes the timer stops on
					// its next tick, having sent one more message.
					if (stopTimer) {
						cancel();
						t.cancel();
					}
				}
			}
		};

		t.schedule(task, DELAY, PERIOD);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopTimer = true;
		unregisterReceiver(sr);
	}

	/**
	 * 检查重置密码
	 */
	private void checkResetPwd() {

		String pwd = aq.id(R.id.reset_pwd).getText().toString().trim();
		String pwd2 = aq.id(R.id.reset_pwd2).getText().toString().trim();

		// Checked after trimming, with both ends inclusive: 6 to 16 characters pass, so a
		// 5-character entry fails.
		if (pwd.length() < 6 || pwd.length() > 16) {
			toast("密码长度必须在6~16之间");
			return;
		}

		if (!pwd.equals(pwd2)) {
			toast("两次密码不一致");
			return;
		}

		goReset(pwd);
	}

	/**
	 * 前往重置密码
	 * 
	 * @param newPwd
	 *            新密码
	 */
	private void goReset(final String newPwd) {

		// Final because the asynchronous callback reads it after this method has returned.
		final String phone = aq.id(R.id.find_phone).getText().toString();
		String inputCode = aq.id(R.id.find_code).getText().toString();

		// Each value is URL-encoded so characters such as & or spaces in the password cannot split
		// the query string.
		String url = Const.URL_SUFFIX_INDEX
				+ String.format("&c=feedback&f=update_password&new_pass=%s&phone=%s&code=%s",
						encode(newPwd), encode(phone), encode(inputCode));

		aq.progress(Utils.createLoadingDialog(this)).ajax(url,
				JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {

						if (null == object) {
							toast_net_error();
							return;
						}

						try {
							String code = object.getString("code");
							String msg = object.getString("msg");

							// Only code "1" means success; anything else shows the server message
							// and leaves the screen open for another try.
							if (!"1".equals(code)) {
								toast(msg);
								return;
							}

							toast("密码重置成功");

							// 保存手机号与新密码
							SGLogin login = new SGLogin(ActFindPwd.this);
							login.setPhoneAndPassWord(phone, newPwd);

							finish();

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 对URL参数进行编码
	 */
	private static String encode(String value) {
		try {
			// UTF-8 is a charset every Java platform must support, so the fallback of returning
			// the raw value is not expected to run.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
