/*
 * Stand-in for the Umeng update SDK's UmengUpdateAgent: every check finds no newer version and
 * reports that to the listener on the main thread.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	/** The status for "no newer version". */
	private static final int STATUS_NO_UPDATE = 1;

	private static UmengUpdateListener listener;

	public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
	}

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	public static void update(Context context) {
		reportNoUpdate();
	}

	public static void forceUpdate(Context context) {
		reportNoUpdate();
	}

	// The answer comes later, so a listener set just after the call still gets it.
	private static void reportNoUpdate() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onUpdateReturned(STATUS_NO_UPDATE, new UpdateResponse());
				}
			}
		});
	}
}
