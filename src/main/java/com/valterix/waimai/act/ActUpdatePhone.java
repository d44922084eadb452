/*
 * Lets the user bind a new phone number by asking the server to text a verification code, then
 * runs a 60-second countdown on the send button. A click is validated in checkSendInfo, which
 * calls getSms; a successful reply starts timer(), whose background TimerTask posts a Message each
 * second to timerHanlder, which updates the button on the main thread. The task and the handler
 * share the seconds and stopTimer fields. An SmsReceiver registered in init fills the code field
 * from an incoming text, and onDestroy unregisters it.
 */
package com.valterix.waimai.act;

import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.valterix.waimai.receiver.SmsReceiver;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号修改
 */
public class ActUpdatePhone extends TempBaseActivity implements View.OnClickListener, SmsReceiver.OnSmsListener {
	/**
	 * When the countdown reaches this value, the task sends arg1 = 1 so the button is restored.
	 */
	private static final int MIN_SECONDS = 0;
	private static final int MAX_SECONDS = 60;
	private int seconds;

	private SmsReceiver sr;
	private String code = "";
	
	/**
	 * Set by onDestroy; the task checks it only after sending a normal tick, so one more tick may
	 * still be posted after the screen closes.
	 */
	private boolean stopTimer = false;
	private static final long PERIOD = 1000;
	private static final long DELAY = 0;

	private Timer t = null;

	@Override
	protected void init() {
		title("绑定手机号");
		loadMainUI(R.layout.sg_act_updatephone);
		aq.id(R.id.update_phone_send).clicked(this);

		// 注册广播 ，监听接受短信
		sr = new SmsReceiver();
		sr.setOnSmsListener(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		registerReceiver(sr, filter);
	}

	@Override
	public void onClick(View v) {
		checkSendInfo();
	}

	@Override
	public void callback(String sender, String body, String code) {
		// Stores the code taken from the SMS and shows it in the code field, so the user does not
		// have to type it.
		this.code = code;
		aq.id(R.id.update_phone_code).text(code);
	}

	/** 判断手机号码 **/
	private void checkSendInfo() {
		String phone = aq.id(R.id.update_phone_phone).getText().toString();
		// An empty field stops here with a prompt, before the pattern check.
		if ("".equals(phone)) {
			toast("请输入您的手机号码");
			return;
		} else {
			// Accepts exactly 11 digits starting with 13, 15 or 18: "13812345678" passes, while
			// "17012345678" or a 10-digit number is rejected.
			String regex = "^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$";
			Pattern p = Pattern.compile(regex);
			Matcher matcher = p.matcher(phone);
			boolean isMatch = matcher.matches();
			if (!isMatch) {
				toast("请输入正确的手机号码");
				return;
			}
		}
		getSms(phone);
		return;
	}

	/** 获取验证码 **/
	private void getSms(String phone) {
		String url = Const.URL_SUFFIX_INDEX + "&c=feedback&f=return_code&type=3&phone=" + phone;
		aq.progress(Utils.createLoadingDialog(this)).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jsonObj, AjaxStatus status) {
				if (jsonObj == null) {
					toast_net_error();
				} else {
					// 重置验证
					code = "";
					try {
						String _code = jsonObj.getString("code");
						String msg = jsonObj.getString("msg");
						// The server marks failure with code "0" and its msg explains why; any
						// other code counts as sent.
						if ("0".equals(_code)) {
							toast(msg);
						} else {
							toast("验证码发送成功，请注意查看短信");
							// Disabling the button at once blocks a second request before the
							// first tick arrives.
							aq.id(R.id.update_phone_send).enabled(false);
							aq.id(R.id.update_phone_send).background(R.drawable.sg_not_can_click);
							timer();
						}
					} catch (JSONException e) {
					}
				}
			}
		});
	}

	private void timer() {
		// Daemon timer, so a running countdown does not keep the process alive.
		t = new Timer(true);
		stopTimer = false;
		seconds = MAX_SECONDS;
		TimerTask task = new TimerTask() {
			public void run() {
				Message msg = new Message();

				// Runs on the timer thread; with DELAY 0 the first tick fires at once, so the
				// first label shows 59 and the last normal tick shows 1.
				seconds = seconds - 1;
				msg.arg1 = 0;
				// At zero the task sends arg1 = 1 and cancels both the task and the timer, ending
				// the countdown.
				if (seconds == MIN_SECONDS) {
					msg.arg1 = 1;
					timerHanlder.sendMessage(msg);
					this.cancel();
					t.cancel();
				} else {
					timerHanlder.sendMessage(msg); // 告诉主线程执行任务
					if (stopTimer) {
						this.cancel();
						t.cancel();
					}
				}
			}
		};

		t.schedule(task, DELAY, PERIOD); // 立即开始执行，后面每1s执行一次
	}

	/**
	 * Created with the activity's looper, so handleMessage runs on the UI thread. It reads seconds
	 * when it handles the message, not when the message was sent.
	 */
	private Handler timerHanlder = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 0:
				aq.id(R.id.update_phone_send).text(seconds + "秒后可重新发送");
				aq.id(R.id.update_phone_send).enabled(false);
				aq.id(R.id.update_phone_send).background(R.drawable.sg_not_can_click);
				break;
			case 1:
				aq.id(R.id.update_phone_send).text("发送验证码");
				aq.id(R.id.update_phone_send).enabled(true);
				aq.id(R.id.update_phone_send).background(R.drawable.sg_login_btn_bg_style);
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Asks the running task to stop at its next tick.
		stopTimer = true;
		unregisterReceiver(sr);
	}
}
