/*
 * Stand-in for the Tencent XG push SDK's XGPushConfig: keeps the device token that registering
 * made (in SharedPreferences). No push service behind it.
 */
package com.tencent.android.tpush;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

public class XGPushConfig {

	private static final String PREFS = "xg_push_stand_in";
	private static final String KEY_TOKEN = "token";

	public static void enableDebug(Context context, boolean debugMode) {
	}

	/** The device token, or null before the device has registered. */
	public static String getToken(Context context) {
		return prefs(context).getString(KEY_TOKEN, null);
	}

	/** Makes the device token once and keeps it. */
	static String makeToken(Context context) {
		String token = getToken(context);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs(context).edit().putString(KEY_TOKEN, token).commit();
		}
		return token;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
