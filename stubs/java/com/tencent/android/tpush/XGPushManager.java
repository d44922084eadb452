/*
 * Stand-in for the Tencent XG push SDK's XGPushManager: registering gives the device a token
 * (see XGPushConfig) and answers on the main thread. Activity tracking does nothing.
 */
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class XGPushManager {

	public static void registerPush(Context context) {
		XGPushConfig.makeToken(context);
	}

	public static void registerPush(Context context, final XGIOperateCallback callback) {
		final String token = XGPushConfig.makeToken(context);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(token, 0);
			}
		});
	}

	public static void onActivityStarted(Activity activity) {
	}

	public static void onActivityStoped(Activity activity) {
	}
}
