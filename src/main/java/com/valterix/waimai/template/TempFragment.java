/*
 * Provides an abstract fragment base with helpers matching the activity template: view lookup,
 * screen size, page navigation with extras, and colored toasts. onActivityCreated caches the
 * application object and picks an AQuery. When containerView is unset it uses the host's shared
 * instance, otherwise one bound to containerView, so subclasses must assign containerView before
 * that callback. The host must be a TemplateActivity, because getAct and getAq cast to it. All
 * navigation starts activities through the host, and one OnFragmEventListener can be stored for
 * subclasses to notify.
 */
package com.valterix.waimai.template;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;

import com.androidquery.AQuery;
import com.valterix.waimai.application.SGApplication;
import com.valterix.waimai.custom.SGToast;

/**
 * fragment模板
 * 范本
 *
 */
public abstract class TempFragment extends Fragment {

	public AQuery aq;
	public View containerView = null;
	public boolean isInit = false;
	public SGApplication sg;

	protected OnFragmEventListener fragmEventListener;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		sg = (SGApplication) getActivity().getApplication();
		// With no containerView, aq searches the whole host activity, so ids resolve against views
		// outside this fragment too.
		if(containerView == null){
			aq = getAct().aq;
		}else{
			aq = new AQuery(containerView);
		}
	}
	
	protected abstract void init();

	
	
	@SuppressWarnings("unchecked")
	protected <T extends View> T fv(int id){
		// Searches the host activity's hierarchy, not only this fragment's views.
		return (T) getActivity().findViewById(id);
	}
	
	@SuppressWarnings("unchecked")
	protected <T extends View> T fv(View v, int id){
		// A null v falls back to this fragment's root view, which is null until onCreateView has
		// returned one.
		if(v == null){
			return (T) getView().findViewById(id);
		}else{
			return (T) v.findViewById(id);
		}
	}
	
	protected LayoutInflater getLayoutInflater(){
		return  getActivity().getLayoutInflater();
	}
	
	protected TemplateActivity getAct(){
		// Throws ClassCastException if the host activity is not a TemplateActivity.
		return (TemplateActivity) getActivity();
	}
	
	public AQuery getAq(){
		return getAct().aq;
	}
	
	
	public void measurement(final View v){
		// A null view is ignored, so onMeasurement is never called for it.
		if(v==null) return;
		// The listener removes itself on its first global layout pass, so each measurement call
		// triggers onMeasurement exactly once, after v has been laid out.
		ViewTreeObserver vto2 = v.getViewTreeObserver();  
		vto2.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {  
		    @SuppressWarnings("deprecation")
			@Override  
		    public void onGlobalLayout() {  
		        v.getViewTreeObserver().removeGlobalOnLayoutListener(this);  
		        onMeasurement(v);
		    }  
		});  
	}

	/**
	 * Empty hook; override it to read the laid-out size of vt.
	 */
	public void onMeasurement(View vt){
		
	}
	
	
	//系统级------------------------------------------------------------------------------------------
	protected int getScreenWidth(){
		return this.getResources().getDisplayMetrics().widthPixels;
	}
	
	public int getScreenHeight() { 
		return  this.getResources().getDisplayMetrics().heightPixels; 
	}
	
	
	/**
	 * 
	 * @param clz
	 * 页面跳转
	 */
	public void skipPage(Class<? extends Activity > clz){
		Intent intent = new Intent(getAct(), clz);
		getAct().startActivity(intent);
	}
	
	/**
	 * 
	 * @param clz
	 * @param value
	 * 页面跳转
	 */
	public void skipPage(Class<? extends Activity > clz,String value){
		Intent intent = new Intent(getAct() ,clz);
		// The extra is stored under the fixed key "value" and is skipped when value is null.
		if(value!=null) intent.putExtra("value", value);
		getAct().startActivity(intent);
	}
	
	/**
	 * 
	 * @param clz
	 * @param key
	 * @param value
	 * 页面跳转
	 */
	public void skipPage(Class<? extends Activity> clz, String key, String value){
		Intent intent = new Intent(getAct() ,clz);
		// The extra is added only when both key and value are non-null; the activity is started
		// either way.
		if(value!=null&&key!=null) intent.putExtra(key, value);
		getAct().startActivity(intent);
	}
	
	/**
	 * 
	 * @param clz
	 * @param keys
	 * @param values
	 * 跳转页面方法
	 */
	public void skipPage(Class<? extends Activity> clz,String[] keys,String[] values){
		Intent intent = new Intent(getAct(),clz);
		if(keys!=null&&values!=null){
			// Iterates over keys, so values must be at least as long as keys or an
			// ArrayIndexOutOfBoundsException is thrown; any extra values are ignored.
			for(int i = 0; i<keys.length; i++){
				intent.putExtra(keys[i], values[i]);
			}
		}
		getAct().startActivity(intent);
	}

	/**
	 * 
	 * @param clz
	 * @param bundle
	 * 跳转页面方法
	 */
	public void skipPage(Class<? extends Activity> clz,Bundle bundle){
		Intent intent = new Intent(getAct(),clz);
		if(bundle!=null){
			// A null bundle starts the activity with no extras.
			intent.putExtras(bundle);
		}
		getAct().startActivity(intent);
	}
	
	/**
	 * 显示提示框信息
	 * @param msg
	 */
	public void toast(Object msg){
		// String.valueOf turns a null msg into the text "null", and 500 is passed to SGToast as
		// the display time.
		new SGToast(getActivity())
		.setMsg(String.valueOf(msg)).show(500);
	}
	
	/**
	 * 显示提示框信息
	 * @param msg
	 * @param durCtion
	 */
	public void toast(Object msg, int durCtion){
		new SGToast(getActivity())
		.setMsg(String.valueOf(msg)).show(durCtion);
	}
	
	/**
	 * 显示提示框信息
	 * @param msg
	 * @param msgColor
	 * @param durCtion
	 */
	public void toast(Object msg, int msgColor, int durCtion){
		new SGToast(getActivity())
		.setMsg(String.valueOf(msg)).setMsgColor(msgColor).show(durCtion);
	}
	
	/**
	 * 显示错误提示
	 * @param msg
	 * @param durCtion
	 */
	public void toast_red(Object msg, int durCtion){
		new SGToast(getActivity())
		.setMsg(String.valueOf(msg)).setMsgColor(Color.RED).show(durCtion);
	}
	
	/**
	 * 显示错误提示
	 * @param msg
	 */
	public void toast_red(Object msg){
		new SGToast(getActivity())
		.setMsg(String.valueOf(msg)).setMsgColor(Color.RED).show(500);
	}
	
	
	/**
	 * 显示网络错误提示框信息
	 */
	public void toast_net_error(){
		// Calls SGToast's show with no duration argument, unlike the other toast helpers.
		new SGToast(getActivity())
		.setMsg("未连接服务").setMsgColor(Color.RED).show();
	}
	
	
	//设置事件监听
	public void setOnFragmEventListener(OnFragmEventListener fragmEventListener){
		// Only one listener is kept; a later call replaces it and null clears it.
		this.fragmEventListener = fragmEventListener;
	}
	
	//事件监听
	public interface OnFragmEventListener{
		public void onFragmEvent(TempFragment fragment);
	}
}
