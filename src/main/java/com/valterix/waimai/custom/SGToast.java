/*
 * A Toast whose view is inflated from the mc_toast layout, with the message in its R.id.toast
 * TextView. The setters return the toast for chaining, and show(int) sets the duration before
 * showing.
 */
package com.valterix.waimai.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.shougou.kuaican.R;

public class SGToast extends Toast {
	private Context mContext;
	private LinearLayout contlayout;
	private TextView contTv;
	
	public SGToast(Context context) {
		super(context);
		this.mContext = context;
		init();
	}
	
	public SGToast(Context context, String msg) {
		super(context);
		this.mContext = context;
		init();
		contTv.setText(msg);
	}
	
	private SGToast self() {
		return this;
	}
	
	/**
	 * Must run before any setter, because contTv is null until inflation finds it.
	 */
	private void init() {
		contlayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.mc_toast, null);
		contTv = (TextView) contlayout.findViewById(R.id.toast);
		
		this.setView(contlayout);
	}
	
	public void show(int duration) {
		setDuration(duration);
		show();
	}
	
	@Override
	public void show() {
		super.show();
	}
	
	public SGToast setMsg(String msg) {
		contTv.setText(msg);
		return self();
	}
	
	public SGToast setMsg(String msg, int msgColor) {
		contTv.setText(msg);
		contTv.setTextColor(msgColor);
		return self();
	}
	
	public SGToast setMsgColor(int msgColor) {
		contTv.setTextColor(msgColor);
		return self();
	}
}
