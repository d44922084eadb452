/*
 * Keeps login data (phone, plain password, MD5 password and a cancellation flag) in the
 * "login_config" preferences, keeps a default name, phone and address in "adress_config", and
 * sends login requests. Each login path first saves the phone and password pair. It then builds a
 * URL holding the encoded phone and the XGPush token, posts the password as a parameter, and
 * passes the response body to loginUtil. loginUtil parses the JSON: code "1" copies the user
 * fields into act.sg, calls onSuccess and clears the cancellation flag; any other code, or a parse
 * error, reaches onFailure; a null body shows a network-error toast.
 */
package com.valterix.waimai.custom;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.valterix.waimai.template.TemplateActivity;
import com.valterix.waimai.util.Const;
import com.tencent.android.tpush.XGPushConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SGLogin {
	
	/**
	 * Preference file names; they are public, so other code can open the same files.
	 */
	public static final String LOGIN_GONFIG_NAME = "login_config";
	public static final String DEFUAL_ADDRESS_NAME = "adress_config";
	private SharedPreferences sp = null;
	private SharedPreferences defualAddressSp = null;
	private TemplateActivity act;
	private OnLoginListener listener = null;
	
	public SGLogin(TemplateActivity act) {
		this.act = act;
		sp = act.getSharedPreferences(LOGIN_GONFIG_NAME, Context.MODE_PRIVATE);
		defualAddressSp = act.getSharedPreferences(DEFUAL_ADDRESS_NAME, Context.MODE_PRIVATE);
	}
	
	private SGLogin self() {
		return this;
	}
	
	/**
	 * Uses the saved credentials. If the phone or the password is empty it does nothing: no
	 * request, no dialog and no callback.
	 */
	public void login(Dialog dialog) {
		String phone = getPhone();
		String pwd = getPassWord();
		if (!"".equals(phone) && !"".equals(pwd)) {
			request(phone, pwd, dialog);
		}
	}
	
	/**
	 * Same as login(Dialog), but reads the "pwdmd5" value and calls the md5_login endpoint.
	 */
	public void loginMD5(Dialog dialog) {
		String phone = getPhone();
		String pwd = getPassWordMD5();
		if (!"".equals(phone) && !"".equals(pwd)) {
			requestMD5(phone, pwd, dialog);
		}
	}
	
	/**
	 * The given pwd is saved under "pwdmd5" and sent to md5_login as it is.
	 */
	public void loginMD5(String phone, String pwd, Dialog dialog) {
		requestMD5(phone, pwd, dialog);
	}
	
	/**
	 * The phone and password are saved before the server answers, so a rejected attempt still
	 * replaces the stored credentials.
	 */
	public void login(String phone, String pwd, Dialog dialog) {
		request(phone, pwd, dialog);
	}
	
	public String getPhone() {
		return sp.getString("phone", "");
	}
	
	public String getPassWord() {
		return sp.getString("pwd", "");
	}
	
	public String getPassWordMD5() {
		return sp.getString("pwdmd5", "");
	}
	
	/**
	 * Defaults to false; loginUtil sets it back to false after every successful login.
	 */
	public boolean getCancellation() {
		return sp.getBoolean("iscancel", false);
	}
	
	public String getDefualName() {
		return defualAddressSp.getString("name", "");
	}
	
	public String getDefualPhone() {
		return defualAddressSp.getString("phone", "");
	}
	
	public String getDefualAddress() {
		return defualAddressSp.getString("address", "");
	}
	
	public void setCancellation(boolean cancel) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("iscancel", cancel);
		editor.commit();
	}
	
	@SuppressLint("CommitPrefEdits")
	public void setDefualAddress(String name, String phone, String address) {
		SharedPreferences.Editor editor = defualAddressSp.edit();
		editor.putString("name", name);
		editor.putString("phone", phone);
		editor.putString("address", address);
		editor.commit();
	}
	
	public void setPassWord(String pwd) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("pwd", pwd);
		editor.commit();
	}
	
	public void setMD5PassWord(String pwd) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("pwdmd5", pwd);
		editor.commit();
	}
	
	public void setPhone(String phone) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("phone", phone);
		editor.commit();
	}
	
	/**
	 * One commit updates the phone and password together.
	 */
	public void setPhoneAndPassWord(String phone, String pwd) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("phone", phone);
		editor.putString("pwd", pwd);
		editor.commit();
	}
	
	public void setPhoneAndMD5PassWord(String phone, String pwd) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("phone", phone);
		editor.putString("pwdmd5", pwd);
		editor.commit();
	}
	
	private void requestMD5(String phone, String pwd, Dialog dialog) {
		
		// Saving first means login/loginMD5 with no arguments will resend these values later.
		setPhoneAndMD5PassWord(phone, pwd);
		
		// Uri.encode escapes reserved characters in the phone. is_app is always "0", and the push
		// token is appended unencoded.
		String url = Const.URL_SUFFIX_INDEX
				+ String.format("&c=user&f=md5_login&phone=%s&is_app=%s&user_pushid=%s", Uri.encode(phone), "0", XGPushConfig.getToken(act.getApplicationContext()));
		// The password goes in the POST body (AQuery encodes it), not in the URL that server and proxy logs keep.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("password", pwd);
		
		// loginUtil treats a null body as a network error.
		act.aq.progress(dialog).ajax(url, params, String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String str, AjaxStatus status) {
				loginUtil(str);
			}
		});
	}
	
	private void request(String phone, String pwd, Dialog dialog) {
		
		setPhoneAndPassWord(phone, pwd);
		
		String url = Const.URL_SUFFIX_INDEX
				+ String.format("&c=user&f=login&phone=%s&is_app=%s&user_pushid=%s", Uri.encode(phone), "0", XGPushConfig.getToken(act.getApplicationContext()));
		// The password goes in the POST body (AQuery encodes it), not in the URL that server and proxy logs keep.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("password", pwd);
				
		act.aq.progress(dialog).ajax(url, params, String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String str, AjaxStatus status) {
				loginUtil(str);
			}
		});
	}
	
	/**
	 * Prints the raw body, then decides between network error, failure and success.
	 */
	private void loginUtil(String str) {
		System.out.println(str);
		if (str == null) {
			act.toast_net_error();
		} else {
			// JSON nulls become "", without touching a text value that holds the letters null.
			str = str.replaceAll(":\\s*null(?=\\s*[,}])", ":\"\"");
			// For example `"hongbao": null}` becomes `"hongbao":""}`, so getString returns "" and
			// the "0" defaults below apply.
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(str);
				// getString throws JSONException when "code" or "msg" is absent, which ends in the
				// generic failure message.
				String code = jsonObj.getString("code");
				String msg = jsonObj.getString("msg");
				if (!"1".equals(code)) {
					
					if (listener != null) {
						listener.onFailure(msg);
					}
					
				} else {
					JSONObject object = jsonObj.getJSONObject("result");

					act.sg.id = 			object.getString("userid");
					act.sg.name = 			object.getString("username");
					act.sg.point = 			object.getString("point");
					act.sg.xlf_money = 		object.getString("xlf_money");
					act.sg.hongbao = 		object.getString("hongbao");
					String redrecords = 	object.getString("redrecords");
					String order_list = 	object.getString("order_list");
					// Empty counts turn into "0" so parseInt gets a number, e.g. "" gives a
					// rechargeNum of 0.
					redrecords = "".equals(redrecords) ? "0" : redrecords;
					order_list = "".equals(order_list) ? "0" : order_list;
					
					act.sg.rechargeNum = Integer.parseInt(redrecords);
					act.sg.consumtionNum = Integer.parseInt(order_list);
					
					// point and hongbao are normalised to "0" only after assignment; xlf_money and
					// integral keep "" as received.
					if ("".equals(act.sg.point)) {
						act.sg.point = "0";
					}
					
					if ("".equals(act.sg.hongbao)) {
						act.sg.hongbao = "0";
					}
					act.sg.truename = 		object.getString("truename");
					act.sg.phone = 			object.getString("phone");
					act.sg.addr = 			object.getString("address");
					act.sg.app_phone = 		object.getString("app_phone");
					act.sg.request_code = 	object.getString("push_user");
					act.sg.integral = 		object.getString("integral");
					
					// onSuccess receives the "result" object, not the whole response, and runs
					// before the cancellation flag is cleared.
					if (listener != null) {
						listener.onSuccess(object);
					}
					setCancellation(false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (listener != null) {
					listener.onFailure("登录失败");
				}
			}
		}
	}
	
	/**
	 * Returns this, so the setter can be chained with login calls.
	 */
	public SGLogin setOnLoginListener(OnLoginListener listener) {
		this.listener = listener;
		return self();
	}
	
	/**
	 * onFailure gets either the server's msg or the fixed parse-error text; a null body never
	 * reaches it.
	 */
	public interface OnLoginListener {
		public void onSuccess(JSONObject jsonObj);
		public void onFailure(String msg);
	}

}
