/*
 * Provides an abstract screen base that loads the shared template layout with a back button, title
 * and status bar spacer, then calls the subclass init. onCreate registers a connectivity receiver
 * whose listener dismisses the no-network alert and calls haveNetWork. It also installs an empty
 * push listener and hides the bottom-bar views on every screen except ActHome, and only then
 * builds the alert. onResume shows or hides that alert from a fresh network check, and dismissing
 * the alert while still offline exits the application. The receiver is unregistered in onDestroy.
 */
package com.valterix.waimai.template;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.qq.xg.push.MessageReceiver;
import com.valterix.waimai.act.ActHome;
import com.valterix.waimai.application.SGApplication;
import com.valterix.waimai.custom.PromptAlert;
import com.valterix.waimai.receiver.NetWorkReceiver;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 模板Activity
 * 范本
 *
 */
public abstract class TempBaseActivity extends TemplateActivity {

	/**
	 * Assigned only in initNetWorkAlert, the last step of onCreate, so it is null during init and
	 * anything init calls; onResume assumes it exists.
	 */
	protected PromptAlert PA;
	
	protected NetWorkReceiver receiver = null;
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.temp_content);
		// Runs after the template layout is in place but before init, so saved values restored
		// here are available to init.
		onRecoveryValue(bundle);
		aq.id(R.id.sg_back).clicked(new OnBackListenerImpl());
		aq.id(R.id.sg_title).text(getTempTitle());
		
		receiver = new NetWorkReceiver ();
		 IntentFilter filter = new IntentFilter();
         filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
         
         //设置推送监听
         MessageReceiver.SGNotifycation.listener = new MessageReceiver.SGNotifycation.onPushListener() {
			
			@Override
			public void push() {
				
			}
		};
         
         registerReceiver(receiver, filter);
         
         receiver.setOnNetWorkListener(new NetWorkReceiver.OnNetWorkListener() {
			
			@Override
			public void openedNetWork() {
				// The null check guards against the callback arriving before initNetWorkAlert has
				// built the alert.
				if(PA!=null) PA.dismiss();
				haveNetWork();
			}
		});
         
         //非首页隐藏底部按钮
         if(!(this instanceof ActHome)){
        	 aq.id(R.id.sg_bottom_btn3_layout).gone();
        	 aq.id(R.id.home_bottom_arc).gone();
         }
         // init runs before initNetWorkAlert, so subclasses must not touch PA inside init.
         init();
         
         initNetWorkAlert();
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		
		// From KitKat on the window may be translucent, so the spacer view is shown and given the
		// status bar height. If getStatusHeight fails it returns -1, which a layout treats as
		// MATCH_PARENT.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getStatusHeight());
			View v = fv(R.id.status_bar_color);
			v.setVisibility(View.VISIBLE);
			v.setLayoutParams(params);
		}
	}

	/**
	 * Empty hook, called after the alert is dismissed each time the receiver reports a connected
	 * mobile or Wi-Fi network.
	 */
	protected void haveNetWork(){
		
	}
	
	
	//恢复临时保存的值
	protected void onRecoveryValue(Bundle bundle) {
	}

	//设置标题
	protected void title(String value){
		aq.id(R.id.sg_title).text(value);
	}
	protected void title(int res){
		aq.id(R.id.sg_title).text(res);
	}
	
	protected String getTempTitle(){
		return getString(R.string.app_name);
	}
	
	public int getTemplateHeaderHeight() {
		return aq.id(R.id.header).getView().getHeight();
	}
	
	public int getTemplateStatusBarHeight(){
		return aq.id(R.id.status_bar_color).getView().getHeight();
	}
	
	public int getTemplateContentViewHeight() {
		return aq.id(R.id.main_cont).getView().getHeight();
	}
	
	//加载主界面
	public void loadMainUI(int layout){
		// The inflated layout is appended to main_cont without removing earlier children, so each
		// call adds another child.
		ViewGroup vgMainCont = (ViewGroup) aq.id(R.id.main_cont).getView();
		View vMainCont = getLayoutInflater().inflate(layout, null);
		vMainCont.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		vgMainCont.addView(vMainCont);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The page name is the concrete subclass's simple name, and onPause ends the page under
		// the same name.
		MobclickAgent.onPageStart(this.getClass().getSimpleName());
		MobclickAgent.onResume(this);
		
		// Points the static act field at the screen that is now in front.
		MessageReceiver.SGNotifycation.act = this;
		// Checked on every resume, so coming back from the settings screen updates the alert.
		boolean isNetWork = Utils.checkNetWork(this);
		if(!isNetWork){
			if(!PA.isShowing()) PA.show();
		}else{
			if(PA.isShowing()) PA.dismiss();
		}
		
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
		MobclickAgent.onPause(this);
	}
	
	private void initNetWorkAlert(){
		PA = new PromptAlert(this);
		
		PA.setTitle("提示");
		PA.setContent("检测到您没有连接网络，是否跳转到网络设置界面？");
		PA.setBtnLeftText("确定");
		PA.setOnBtnLeftClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Above API 10 (Gingerbread MR1) the general settings screen opens; on older
				// versions the wireless settings screen opens.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {  
				    startActivity(new Intent(  
				            android.provider.Settings.ACTION_SETTINGS));  
				} else {  
				    startActivity(new Intent(  
				            android.provider.Settings.ACTION_WIRELESS_SETTINGS));  
				}  
			}
		});
		
		PA.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				
				// This runs on every dismissal, whether by the user or by code such as the
				// receiver callback or onResume. The whole application exits unless a network is
				// now found.
				if(!Utils.checkNetWork(getAct())){
					SGApplication.getInstance().exit();
				}
			}
		});
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
	}

	//默认作为返回功能使用
	private class OnBackListenerImpl implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			finish();
		}
	}
}
