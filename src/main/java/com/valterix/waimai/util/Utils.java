package com.valterix.waimai.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.shougou.kuaican.R;
import com.valterix.waimai.custom.SGLocation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small helpers shared by the screens.
 */
public class Utils {

	private static final String DEVICE_CONFIG_NAME = "sg_device_config";

	/**
	 * The "加载中..." dialog that AQuery shows while a request runs.
	 */
	public static Dialog createLoadingDialog(Context context) {
		Dialog dialog = new Dialog(context, R.style.LoadingAlertStyle);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		int pad = getDip(context, 20);
		layout.setPadding(pad, pad, pad, pad);

		layout.addView(new ProgressBar(context));

		TextView tv = new TextView(context);
		tv.setText("加载中...");
		tv.setTextColor(Color.parseColor("#333333"));
		tv.setPadding(0, getDip(context, 10), 0, 0);
		layout.addView(tv);

		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * A map of the object's fields: scalars as strings (null as ""), arrays and objects as they
	 * are. A HashMap, so it can go into a Bundle.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Map<String, T> createMapFromJsonObject(JSONObject obj) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = obj.opt(key);
			if (value instanceof JSONArray || value instanceof JSONObject) {
				map.put(key, value);
			} else if (value == null || value == JSONObject.NULL) {
				map.put(key, "");
			} else {
				map.put(key, String.valueOf(value));
			}
		}
		return (Map<String, T>) map;
	}

	/**
	 * dp to px.
	 */
	public static int getDip(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Each entry as a string extra.
	 */
	public static Bundle createBundle(Map<String, String> map) {
		Bundle b = new Bundle();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			b.putString(entry.getKey(), entry.getValue());
		}
		return b;
	}

	/**
	 * Each field as a string extra (arrays and objects as their JSON text).
	 */
	public static Bundle createBundleFromJSONObject(JSONObject obj) {
		Bundle b = new Bundle();
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = obj.opt(key);
			if (value == null || value == JSONObject.NULL) {
				b.putString(key, "");
			} else {
				b.putString(key, String.valueOf(value));
			}
		}
		return b;
	}

	/**
	 * The location saved by SGLocation, as the LatLng that the list requests send.
	 */
	public static LatLng desLatLng(Context context) {
		double[] lngAndLat = SGLocation.getLngAndLat(context);
		return new LatLng(lngAndLat[1], lngAndLat[0]);
	}

	public static String getVersionName(Context context) throws NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}

	@SuppressWarnings("deprecation")
	public static int getVersonCode(Context context) throws NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}

	/**
	 * A device id: ANDROID_ID, or else a random id kept in the preferences.
	 */
	public static String getOnlyId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(id)) {
			return id;
		}
		SharedPreferences sp = context.getSharedPreferences(DEVICE_CONFIG_NAME,
				Context.MODE_PRIVATE);
		id = sp.getString("only_id", "");
		if (TextUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("only_id", id).commit();
		}
		return id;
	}

	/**
	 * Is a network connected?
	 */
	@SuppressWarnings("deprecation")
	public static boolean checkNetWork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Calls the number; without the call permission the dialer opens with it.
	 */
	public static void call(Context context, String phone) {
		String action = context.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE)
				== PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
		Intent intent = new Intent(action, Uri.parse("tel:" + phone));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Turns the screen on for a few seconds.
	 */
	@SuppressWarnings("deprecation")
	public static void lightUpScreen(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "shougou:push");
		wl.acquire(5000);
	}

	/**
	 * Is this app in the foreground?
	 */
	public static boolean isRunOnReception(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			if (packageName.equals(info.processName)) {
				return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	/**
	 * Height of the status bar in px, 0 if none.
	 */
	public static int getStatusHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (id > 0) {
			return context.getResources().getDimensionPixelSize(id);
		}
		return 0;
	}

	/**
	 * prefix followed by the parameters as "key=value" pairs joined by "&", values URL-encoded.
	 * The prefix already ends in "&" or "?".
	 */
	public static String createUrl(String prefix, Map<String, String> params) {
		StringBuilder sb = new StringBuilder(prefix);
		boolean first = true;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (!first) {
				sb.append('&');
			}
			first = false;
			String value = entry.getValue() == null ? "" : entry.getValue();
			try {
				value = URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			sb.append(entry.getKey()).append('=').append(value);
		}
		return sb.toString();
	}
}
