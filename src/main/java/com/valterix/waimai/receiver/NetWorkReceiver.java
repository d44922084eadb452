/*
 * Listens for connectivity broadcasts and notifies one registered listener when there is an active
 * network and either the mobile or the Wi-Fi interface is connected. When there is no active
 * network it shows a long toast instead and makes no callback. Each setOnNetWorkListener call
 * replaces the stored listener.
 */
package com.valterix.waimai.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NetWorkReceiver extends BroadcastReceiver {

	public OnNetWorkListener listener = null;
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		 ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		 
		    NetworkInfo gprs = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		    
		    NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    
		    NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
		    
		    // getActiveNetworkInfo returns null when nothing is connected, so this branch only
		    // warns the user and never reaches the listener.
		    if(activeNetwork == null){
		    	Toast.makeText(ctx, "网络出了点问题噢", Toast.LENGTH_LONG).show();
		    }else{
			    //设备可能没有移动网络或WIFI，此时对应的NetworkInfo为null
			    if((gprs != null && gprs.isConnected()) || (wifi != null && wifi.isConnected())){
			    	if(listener!=null) listener.openedNetWork();
			    }
		    }
	}
	
	public void setOnNetWorkListener(OnNetWorkListener listener){
		this.listener = listener;
	}
	
	public static interface OnNetWorkListener{
		public void openedNetWork();
	}
}
