/*
 * Builds a code-request URL from the type and the phone, sends it through AQuery behind a loading
 * dialog, and on a reply whose code is not "0" disables the send button and starts a countdown.
 * The countdown is one Runnable on a main-looper Handler that reposts itself every second and
 * rewrites the button label until the seconds reach zero, when the button is re-enabled.
 * setStopTimer(true) removes any pending tick, so nothing touches the button after its screen
 * closes.
 */
package com.valterix.waimai.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.shougou.kuaican.R;
import com.valterix.waimai.custom.SGToast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to send a verification code to a phone, then counts the send button down
 * for 60 seconds before it can be tapped again.
 */
public class GetSMS {

	/**
	 * Countdown length in ticks. With PERIOD at 1000 ms the button stays disabled for about a
	 * minute.
	 */
	private static final int MAX_SECONDS = 60;// 最大秒数

	private static final long PERIOD = 1000;// 多长时间执行一次

	private Activity act;
	private Button sendBtn;
	private String type;// 验证码类型，由服务器区分用途
	private AQuery aq;

	/**
	 * Checked at the top of each tick. setStopTimer sets it, and only timer() clears it again when
	 * a fresh countdown starts.
	 */
	private boolean stopTimer = false;
	private int seconds;
	private Handler handler = new Handler(Looper.getMainLooper());

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (stopTimer) {
				return;
			}
			// The decrement comes before the check. Starting at 60, the first tick, posted at
			// once, shows 59, and the 60th tick, about 59 seconds later, reaches 0 and restores
			// the button.
			seconds--;
			if (seconds <= 0) {
				sendBtn.setText("发送验证码");
				sendBtn.setEnabled(true);
				sendBtn.setBackgroundResource(R.drawable.sg_login_btn_bg_style);
			} else {
				sendBtn.setText(seconds + "秒后可重新发送");
				sendBtn.setEnabled(false);
				sendBtn.setBackgroundResource(R.drawable.sg_not_can_click);
				// The tick reposts only while seconds remain, so the chain ends on its own at
				// zero.
				handler.postDelayed(this, PERIOD);
			}
		}
	};

	public GetSMS(Activity act, Button sendBtn, String type) {
		this.act = act;
		this.sendBtn = sendBtn;
		this.type = type;
		this.aq = new AQuery(act);
	}

	/**
	 * 发送验证码
	 */
	public void getSms(String phone) {
		// The phone is URL-encoded; type is appended as given.
		String url = Const.URL_SUFFIX_INDEX + "&c=feedback&f=return_code&type=" + type
				+ "&phone=" + encode(phone);

		aq.progress(Utils.createLoadingDialog(act)).ajax(url, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject jsonObj, AjaxStatus status) {
						// A null object means no JSON reply arrived. Only an error toast is shown,
						// and the button keeps its state.
						if (null == jsonObj) {
							new SGToast(act).setMsg("未连接服务").setMsgColor(Color.RED).show();
							return;
						}
						try {
							String code = jsonObj.getString("code");
							String msg = jsonObj.getString("msg");
							// Code "0" is a refusal, shown with the server's own msg; any other
							// code counts as sent. If either field is missing, getString throws
							// and the reply is only logged.
							if ("0".equals(code)) {
								new SGToast(act).setMsg(msg).show(500);
							} else {
								new SGToast(act).setMsg("验证码发送成功，请注意查看短信").show(500);
								sendBtn.setEnabled(false);
								sendBtn.setBackgroundResource(R.drawable.sg_not_can_click);
								timer();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * true stops the countdown (the screen or dialog is closing).
	 */
	public void setStopTimer(boolean stopTimer) {
		this.stopTimer = stopTimer;
		if (stopTimer) {
			handler.removeCallbacks(tick);
		}
	}

	/**
	 * 开始计时器
	 */
	private void timer() {
		// Removing pending ticks first stops a second send from running two chains that would both
		// decrement seconds.
		handler.removeCallbacks(tick);
		stopTimer = false;
		seconds = MAX_SECONDS;
		handler.post(tick);
	}

	private static String encode(String value) {
		try {
			// UTF-8 is always available, so the raw value is a fallback that is in practice never
			// reached.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
