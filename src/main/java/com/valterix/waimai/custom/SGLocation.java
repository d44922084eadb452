/*
 * Saves the last known longitude, latitude, address, city, city code and neighborhood as strings
 * in a private preferences file through static getters and setters, and wraps an AMap
 * LocationManagerProxy to request positions. An instance is built with a Context; the caller can
 * call initProgressDialog and then showDialog or closeDialog, registers an OnSGLocationListener,
 * and calls start(), which reports onStart and asks for updates that the inner listener forwards
 * to onResult. stop() removes the updates and destroys the proxy. The static accessors never touch
 * instance state.
 */
package com.valterix.waimai.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

public class SGLocation {
	
	/**
	 * Preferences file read and written by every static accessor below; values saved under another
	 * name would not be found.
	 */
	private static final String LAC_CONFIG_NAME = "sg_loc_config";
	private LocationManagerProxy mLocationManagerProxy;
	private AMapLocationListenerImpl mAMapLocationListener;
	private ProgressDialog mProgressDialog;
	
	private OnSGLocationListener onSGLocationListener = null;
	
	private Context context;
	
	/**
	 * Lets the inner listener class hand the outer instance to the callbacks.
	 */
	public SGLocation self() {
		return this;
	}
	
	/**
	 * Returns {lng, lat} in that order. A missing key falls back to "0.0", so with nothing saved
	 * the result is {0.0, 0.0}; a stored text that is not a number makes parseDouble throw
	 * NumberFormatException.
	 */
	public static double[] getLngAndLat(Context context) {
		double[] lng_lat = new double[2];
		
		SharedPreferences sp = context.getSharedPreferences(LAC_CONFIG_NAME, Context.MODE_PRIVATE);
		
		String lngStr = sp.getString("lng", "0.0");
		String latStr = sp.getString("lat", "0.0");
		
		lng_lat[0] = Double.parseDouble(lngStr);
		lng_lat[1] = Double.parseDouble(latStr);
		
		return lng_lat;
	}
	
	/**
	 * Coordinates are stored with String.valueOf so that getLngAndLat can parse them back;
	 * commit() writes synchronously before returning.
	 */
	public static void setLngAndLat(Context context, double lng, double lat) {
		SharedPreferences sp = context.getSharedPreferences(LAC_CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		
		edit.putString("lng", String.valueOf(lng));
		edit.putString("lat", String.valueOf(lat));
		
		edit.commit();
	}
	
	/**
	 * Returns "" when no address was ever saved; getCity, getCityCode and getNeighborhood behave
	 * the same way.
	 */
	public static String getAddr(Context context) {
		SharedPreferences sp = context.getSharedPreferences(LAC_CONFIG_NAME, Context.MODE_PRIVATE);
		return sp.getString("addr", "");
	}
	
	public static void setAddr(Context context, String addr) {
		SharedPreferences sp = context.getSharedPreferences(LAC_CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("addr", addr);
		edit.commit();
	}
	
	public static void setCity(Context context, String city) {
		SharedPreferences sp = context.getSharedPreferences(LAC_CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("city", city);
		edit.commit();
	}
	
	public static String getCity(Context context) {
		SharedPreferences sp = context.getSharedPreferences(LAC_CONFIG_NAME, Context.MODE_PRIVATE);
		return sp.getString("city", "");
	}
	
	public static void setCityCode(Context context, String cityCode) {
		SharedPreferences sp = context.getSharedPreferences(LAC_CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("cityCode", cityCode);
		edit.commit();
	}
	
	public static String getCityCode(Context context) {
		SharedPreferences sp = context.getSharedPreferences(LAC_CONFIG_NAME, Context.MODE_PRIVATE);
		return sp.getString("cityCode", "");
	}
	
	public static void setNeighborhood(Context context, String neighborhood) {
		SharedPreferences sp = context.getSharedPreferences(LAC_CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		
		edit.putString("neighborhood", neighborhood);
		
		edit.commit();
	}
	
	public static String getNeighborhood(Context context) {
		SharedPreferences sp = context.getSharedPreferences(LAC_CONFIG_NAME, Context.MODE_PRIVATE);
		return sp.getString("neighborhood", "");
	}
	
	/**
	 * The proxy is fetched once per instance here and reused by start and stop.
	 */
	public SGLocation(Context context) {
		this.context = context;
		init();
	}

	private void init() {
		mAMapLocationListener = new AMapLocationListenerImpl();
		mLocationManagerProxy = LocationManagerProxy.getInstance(context);
	}

	/**
	 * Must run before showDialog or closeDialog, which do nothing while mProgressDialog is null.
	 * API 14 and later get the Holo light theme. The dialog cannot be cancelled by back or an
	 * outside touch, so it stays up until closeDialog.
	 */
	public void initProgressDialog() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			mProgressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
		}
		else
		{
			mProgressDialog = new ProgressDialog(context);
		}
		
		mProgressDialog.setMessage("正在获取您的位置...");
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * The isShowing check keeps repeated calls from showing the dialog twice.
	 */
	public void showDialog() {
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	public void closeDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * onStart fires synchronously, before the request is made. The request uses the "lbs" provider
	 * with a minimum interval of 60 000 ms and a minimum distance of 15 metres.
	 */
	public void start() {
		mLocationManagerProxy.setGpsEnable(true);
		if (onSGLocationListener != null) {
			onSGLocationListener.onStart(self());
		}

		mLocationManagerProxy.requestLocationData("lbs", 60 * 1000, 15, mAMapLocationListener);
	}

	/**
	 * Updates are removed before the proxy is destroyed, so the listener is detached first.
	 */
	public void stop() {
		mLocationManagerProxy.removeUpdates(mAMapLocationListener);
		mLocationManagerProxy.destroy();
	}

	/**
	 * Only the AMapLocation overload forwards results; plain Location and provider status
	 * callbacks are ignored. With no listener set, results are dropped.
	 */
	private class AMapLocationListenerImpl implements AMapLocationListener {
		@Override
		public void onLocationChanged(AMapLocation amapLoc) {
			if (onSGLocationListener != null) {
				onSGLocationListener.onResult(self(), amapLoc);
			}
		}
		
		@Override
		public void onLocationChanged(Location arg0) {}
		@Override
		public void onProviderDisabled(String arg0) {}
		@Override
		public void onProviderEnabled(String arg0) {}
		@Override
		public void onStatusChanged(String arg0, int arg1, Bundle arg2) {}
	}

	/**
	 * Set this before start(); otherwise onStart is never delivered.
	 */
	public void setOnSGLocationListener(OnSGLocationListener onSGLocationListener) {
		this.onSGLocationListener = onSGLocationListener;
	}

	public interface OnSGLocationListener {
		void onStart(SGLocation location);

		void onResult(SGLocation location, AMapLocation amapLoc);
	}
}
