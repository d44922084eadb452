package com.valterix.waimai.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads incoming SMS and hands the verification code (the first run of 4-6 digits) to the
 * listener. Registered before a listener is set.
 */
public class SmsReceiver extends BroadcastReceiver {

	private static final Pattern CODE_PATTERN = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)");

	private OnSmsListener onSmsListener = null;

	public void setOnSmsListener(OnSmsListener onSmsListener) {
		this.onSmsListener = onSmsListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (msgs == null) {
			return;
		}
		String sender = null;
		StringBuilder body = new StringBuilder();
		// A long message comes in several parts.
		for (SmsMessage msg : msgs) {
			if (msg == null) {
				continue;
			}
			if (sender == null) {
				sender = msg.getDisplayOriginatingAddress();
			}
			body.append(msg.getDisplayMessageBody());
		}
		Matcher m = CODE_PATTERN.matcher(body);
		if (m.find() && onSmsListener != null) {
			onSmsListener.callback(sender, body.toString(), m.group());
		}
	}

	public interface OnSmsListener {
		void callback(String sender, String body, String code);
	}
}
