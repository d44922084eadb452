/*
 * Serves as the abstract root of the activity hierarchy, built on SlideFinishActivity. It makes
 * the status bar translucent, registers each instance with the application, and creates the AQuery
 * helper that subclasses and fragments share. It reports resume and pause to the push manager and
 * keeps getIntent current through onNewIntent. It saves the application's user and location fields
 * into the instance state bundle. On restore it starts the welcome screen, finishes itself, and
 * copies those fields back into the application object. The remaining methods are shared helpers
 * for view lookup, status bar height, screen size, navigation, toasts, one-shot layout measurement
 * and logging.
 */
package com.valterix.waimai.template;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.androidquery.AQuery;
import com.valterix.waimai.act.ActWelcom;
import com.valterix.waimai.application.SGApplication;
import com.valterix.waimai.custom.SGToast;
import com.tencent.android.tpush.XGPushManager;

/**
 * activity模板
 * 范本
 *
 */
public abstract class TemplateActivity extends SlideFinishActivity {
	
	/**
	 * This is the Application cast to SGApplication, and its fields are the ones saved and
	 * restored below.
	 */
	public SGApplication sg;
	public AQuery aq;

    @TargetApi(Build.VERSION_CODES.KITKAT) @Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// Translucency is applied only on KitKat or later and only when getSupporStateBarColor
		// returns true; content then draws beneath the status bar.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT && getSupporStateBarColor()){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		
		SGApplication.getInstance().addAct(this);
		sg = (SGApplication) getApplication();
		
		// Bound to this activity; TempFragment reuses this same instance when it has no
		// containerView.
		aq = new AQuery(this);
	}
	
    
    @Override
    public boolean getSupportLeftSlide() {
    	return true;
    }
    
    //高版本是否支持状态栏修改
    public boolean getSupporStateBarColor(){
    	return true;
    }
    
	protected abstract void init();
	
	
	@Override
	protected void onResume() {
		super.onResume();
		XGPushManager.onActivityStarted(this);
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the intent that first created this
        // activity, and extras from a relaunch would be missed.
        setIntent(intent);
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		 XGPushManager.onActivityStoped(this);
	}

	
	@SuppressWarnings("unchecked")
	public <T extends View> T fv(int id){
		return (T) findViewById(id);
	}
	
	@SuppressWarnings("unchecked")
	public <T extends View> T fv(View v, int id){
		return (T) v.findViewById(id);
	}
	
	//返回Activity对象
	protected Activity getAct(){
		return this;
	}
	
	
	/**
	 * 获取状态栏高度
	 * @return
	 */
	public int getStatusHeight(){

     // Stays -1 if any reflective step below fails.
     int statusHeight = -1;

     try{

          // Looks up the platform's internal dimen class by reflection. Its status_bar_height
          // field holds a resource id, and getDimensionPixelSize converts that id into pixels for
          // this display.
          Class<?> clazz = Class.forName("com.android.internal.R$dimen");

          Object object = clazz.newInstance();

          int height = Integer.parseInt(clazz.getField("status_bar_height").get(object).toString());

          statusHeight = getResources().getDimensionPixelSize(height);

     }catch(Exception e){
    	 // Any failure, such as a missing class or field, is only printed, and the method returns
    	 // -1.
    	 e.printStackTrace();

     }

     return statusHeight;

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Copies the application's fields into the bundle. Each key must match the one read in
		// onRestoreInstanceState, and each type must match too (String, double or int).
		outState.putString("id", sg.id);
		outState.putString("name", sg.name);
		outState.putString("thumb", sg.thumb);
		outState.putString("point", sg.point);
		outState.putString("xlf_money", sg.xlf_money);
		outState.putString("sex", sg.sex);
		outState.putString("truename", sg.truename);
		outState.putString("phone", sg.phone);
		outState.putString("addr", sg.addr);
		outState.putString("email", sg.email);
		outState.putString("integral", sg.integral);
		outState.putDouble("lat", sg.lat);
		outState.putDouble("lng", sg.lng);
		outState.putString("myLocationNow", sg.myLocationNow);
		outState.putString("hongbao", sg.hongbao);
		outState.putString("app_phone", sg.app_phone);
		outState.putString("request_code", sg.request_code);
		outState.putInt("rechargeNum", sg.rechargeNum);
		outState.putInt("consumtionNum", sg.consumtionNum);
		
		
		// super runs after the puts, so the base class adds its view state to the same bundle.
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The welcome screen is started and this activity finished first. The saved fields are
		// still written back into the application object afterwards.
		skipPage(ActWelcom.class);
		finish();
		
		// Values come back with the types they were saved with; a missing key would give null for
		// strings and 0 for numbers.
		sg.id = savedInstanceState.getString("id");
		sg.name = savedInstanceState.getString("name");
		sg.thumb = savedInstanceState.getString("thumb");
		sg.point = savedInstanceState.getString("point");
		sg.xlf_money = savedInstanceState.getString("xlf_money");
		sg.sex = savedInstanceState.getString("sex");
		sg.truename = savedInstanceState.getString("truename");
		sg.phone = savedInstanceState.getString("phone");
		sg.addr = savedInstanceState.getString("addr");
		sg.email = savedInstanceState.getString("email");
		sg.integral = savedInstanceState.getString("integral");
		sg.lat = savedInstanceState.getDouble("lat");
		sg.lng = savedInstanceState.getDouble("lng");
		sg.myLocationNow = savedInstanceState.getString("myLocationNow");
		sg.hongbao = savedInstanceState.getString("hongbao");
		sg.rechargeNum = savedInstanceState.getInt("rechargeNum");
		sg.consumtionNum = savedInstanceState.getInt("consumtionNum");
		sg.app_phone = savedInstanceState.getString("app_phone");
		sg.request_code = savedInstanceState.getString("request_code");
		
		sg.initImageLoader();
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	//系统级------------------------------------------------------------------------------------------
	protected int getScreenWidth(){
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	public int getScreenHeight() { 
		return  getResources().getDisplayMetrics().heightPixels; 
	}
	
	
	/**
	 * 
	 * @param clz
	 * 页面跳转
	 */
	public void skipPage(Class<? extends Activity > clz){
		Intent intent = new Intent(this, clz);
		startActivity(intent);
	}
	
	/**
	 * 
	 * @param s
	 * 跳转至拨号
	 */
	public void skipPage(String s){
		// Opens the dialer with the number filled in; ACTION_DIAL does not place the call and
		// needs no call permission.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:"+s));
		startActivity(intent);
	}
	
	/**
	 * 
	 * @param clz
	 * @param value
	 * 页面跳转
	 */
	public void skipPage(Class<? extends Activity > clz,String value){
		Intent intent = new Intent(this,clz);
		// The extra is stored under the fixed key "value" and skipped when value is null.
		if(value!=null) intent.putExtra("value", value);
		startActivity(intent);
	}
	
	/**
	 * 
	 * @param clz
	 * @param key
	 * @param value
	 * 页面跳转
	 */
	public void skipPage(Class<? extends Activity> clz, String key, String value){
		Intent intent = new Intent(this,clz);
		// The extra is added only when both key and value are non-null; the activity still starts
		// otherwise.
		if(value!=null&&key!=null) intent.putExtra(key, value);
		startActivity(intent);
	}
	
	/**
	 * 
	 * @param clz
	 * @param key
	 * @param value
	 * 页面跳转
	 */
	public void skipPage(Class<? extends Activity> clz, String key, boolean value){
		Intent intent = new Intent(this,clz);
		// A boolean cannot be null, so only the key is checked.
		if(key!=null) intent.putExtra(key, value);
		startActivity(intent);
	}
	
	/**
	 * 
	 * @param clz
	 * @param keys
	 * @param values
	 * 跳转页面方法
	 */
	public void skipPage(Class<? extends Activity> clz,String[] keys,String[] values){
		Intent intent = new Intent(this,clz);
		if(keys!=null&&values!=null){
			// Iterates over keys, so values must be at least as long as keys or an
			// ArrayIndexOutOfBoundsException is thrown.
			for(int i = 0; i<keys.length; i++){
				intent.putExtra(keys[i], values[i]);
			}
		}
		startActivity(intent);
	}
	
	/**
	 * 
	 * @param clz
	 * @param bundle
	 * 跳转页面方法
	 */
	public void skipPage(Class<? extends Activity> clz,Bundle bundle){
		Intent intent = new Intent(this,clz);
		if(bundle!=null){
			// A null bundle simply starts the activity with no extras.
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}
	
	
	
	/**
	 * 显示提示框信息
	 * @param msg
	 */
	public void toast(Object msg){
		// String.valueOf turns a null msg into "null", and 500 is passed to SGToast as the display
		// time.
		new SGToast(this)
		.setMsg(String.valueOf(msg)).show(500);
	}
	
	/**
	 * 显示提示框信息
	 * @param msg
	 * @param durCtion
	 */
	public void toast(Object msg, int durCtion){
		new SGToast(this)
		.setMsg(String.valueOf(msg)).show(durCtion);
	}
	
	/**
	 * 显示提示框信息
	 * @param msg
	 * @param msgColor
	 * @param durCtion
	 */
	public void toast(Object msg, int msgColor, int durCtion){
		new SGToast(this)
		.setMsg(String.valueOf(msg)).setMsgColor(msgColor).show(durCtion);
	}
	
	/**
	 * 显示错误提示
	 * @param msg
	 * @param durCtion
	 */
	public void toast_red(Object msg, int durCtion){
		new SGToast(this)
		.setMsg(String.valueOf(msg)).setMsgColor(Color.RED).show(durCtion);
	}
	
	/**
	 * 显示错误提示
	 * @param msg
	 */
	public void toast_red(Object msg){
		new SGToast(this)
		.setMsg(String.valueOf(msg)).setMsgColor(Color.RED).show(500);
	}
	
	
	/**
	 * 显示网络错误提示框信息
	 */
	public void toast_net_error(){
		// Calls SGToast's show with no duration argument, unlike the other toast helpers.
		new SGToast(this)
		.setMsg("未连接服务").setMsgColor(Color.RED).show();
	}
	
	
	
	//监听类函数
	protected void measurement(final View v){
		// Unlike TempFragment.measurement there is no null check, so v must be non-null.
		ViewTreeObserver vto2 = v.getViewTreeObserver();  
		vto2.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {  
			@SuppressWarnings("deprecation")
			@Override  
			public void onGlobalLayout() {  
				// Removed on the first layout pass, so onMeasurementCompleted fires once with the
				// laid-out size; a full-width row on a 1080 px screen would report width 1080.
				v.getViewTreeObserver().removeGlobalOnLayoutListener(this);  
				onMeasurementCompleted(v.getWidth(), v.getHeight(), v);  
			}  
		});  
	}
	

	/**
	 * Empty hook; override it to use the width and height measured in measurement.
	 */
	protected void onMeasurementCompleted(int width, int height, View v){
		
	}
	
	protected void LOG_I(Object msg){
		// The one-argument log helpers all write under the fixed tag "tag".
		Log.i("tag", String.valueOf(msg));
	}
	
	protected void LOG_D(Object msg){
		Log.i("tag", String.valueOf(msg));
	}
	
	protected void LOG_E(Object msg){
		Log.i("tag", String.valueOf(msg));
	}
	
	protected void LOG_W(Object msg){
		Log.i("tag", String.valueOf(msg));
	}
	
	protected void LOG_V(Object msg){
		Log.i("tag", String.valueOf(msg));
	}
	
	/**
	 * The two-argument variants use the caller's tag instead of the fixed one.
	 */
	protected void LOG_I(String tag ,Object msg){
		Log.i(tag, String.valueOf(msg));
	}
	
	protected void LOG_D(String tag,Object msg){
		Log.i(tag, String.valueOf(msg));
	}
	
	protected void LOG_E(String tag,Object msg){
		Log.i(tag, String.valueOf(msg));
	}
	
	protected void LOG_W(String tag,Object msg){
		Log.i(tag, String.valueOf(msg));
	}
	
	protected void LOG_V(String tag,Object msg){
		Log.i(tag, String.valueOf(msg));
	}
	
}
