/*
 * Password login screen. It pre-fills the phone and password that SGLogin has saved, and sends the
 * entered pair to SGLogin when the login button or the keyboard's Go action is used. It closes
 * itself once SGLogin reports success through the OnLoginListener callbacks. Other buttons open
 * the register, SMS-login and password-recovery screens. When the page resumes right after a
 * registration, it clears ActRegist's static flag and logs in at once. A Handler can also start
 * the XG push service and register for a push token, and either registration outcome leads to
 * another login attempt on the main thread.
 */
package com.valterix.waimai.act;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.valterix.waimai.custom.SGLogin;
import com.valterix.waimai.custom.SGLogin.OnLoginListener;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;

import org.json.JSONObject;

public class ActLogin extends TempBaseActivity implements OnClickListener,
		OnLoginListener {

	private SGLogin login;
	/**
	 * Loading dialog shown during push registration; handleMessage dismisses it when registration
	 * answers, whether it succeeded or failed.
	 */
	private Dialog registLoading;
	/**
	 * 软键盘
	 */

	private OnEditorActionListener onEditorActionListener = new OnEditorActionListener() {
		// 当actionId == IME_ACTION_GO 时触发登录
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Returning true tells the editor the Go action was consumed; any other action returns
			// false and keeps its default handling.
			boolean issend = false;
			if (actionId == EditorInfo.IME_ACTION_GO) {
				InputMethodManager mInputMethodManager = (InputMethodManager) v
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before the login starts so it does not cover the loading
				// dialog.
				if (mInputMethodManager.isActive()) {
					mInputMethodManager.hideSoftInputFromWindow(
							v.getApplicationWindowToken(), 0);
				}
				ckeckLoginInfo();
				issend = true;
			}
			return issend;
		}
	};

	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_login);
		title("登录");
		aq.id(R.id.sg_header_btn).text("立即注册").visible().clicked(this);
		aq.id(R.id.login_find).clicked(this);
		aq.id(R.id.login_ofmsg).clicked(this);
		aq.id(R.id.login).clicked(this);
		login = new SGLogin(this);
		// The listener is attached here, before any login call can run, so that every result
		// either closes the page or shows its error text.
		login.setOnLoginListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			ckeckLoginInfo();
			break;
		case R.id.login_ofmsg:
			// 跳入短信登陆页
			skipPage(ActLoginOfMSG.class);
			break;
		case R.id.login_find:
			// 跳入找回密码页
			skipPage(ActFindPwd.class);
			break;
		case R.id.sg_header_btn:
			// 跳到注册页
			skipPage(ActRegist.class);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The plain password is preferred. When none is stored, the MD5 string fills the field
		// instead, and ckeckLoginInfo later recognises it. ActLoginOfMSG saves an empty plain
		// password together with a hash, which leads to this case.
		String psw = login.getPassWord();
		if (TextUtils.isEmpty(psw))
			psw = login.getPassWordMD5();
		aq.id(R.id.login_name).text(login.getPhone());
		aq.id(R.id.login_pwd).text(psw);
		aq.id(R.id.login_pwd).getEditText()
				.setOnEditorActionListener(onEditorActionListener);
		// 注册成功后的自动登陆
		if (ActRegist.isRegist) {
			ActRegist.isRegist = false;
			login.login(Utils.createLoadingDialog(ActLogin.this));
		}

	}

	private void ckeckLoginInfo() {
		String name = aq.id(R.id.login_name).getText().toString();
		String pwd = aq.id(R.id.login_pwd).getText().toString();
		if ("".equals(name)) {
			toast("请输入用户名");
		} else if ("".equals(pwd)) {
			toast("请输入密码");
		} else {
			// If the field still holds exactly the stored hash, the user has not typed a new
			// password, so it goes to loginMD5 as already hashed. Any other text goes to login as
			// plain text. Example: the hash is pre-filled by onResume and left unchanged, so
			// loginMD5 is used.
			String pswSp = login.getPassWordMD5();
			if (pswSp.equals(pwd)) {
				login.loginMD5(name, pwd, Utils.createLoadingDialog(this));
			}else{
				login.login(name,pwd,Utils.createLoadingDialog(this));
			}
		}
	}

	@Override
	public void onSuccess(JSONObject jsonObj) {
		finish();
	}

	@Override
	public void onFailure(String errorMsg) {
		toast(errorMsg);
	}

	/**
	 * The Handler is built when the activity is constructed, so handleMessage runs on that
	 * thread's looper, where the views and dialogs can be touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (registLoading != null && registLoading.isShowing()) {
				registLoading.dismiss();
			}
			// A what of 0 starts the push service and registers for a token. Any other value
			// repeats the login with the current field contents. Both registration callbacks send
			// 1, so each registration ends in a login attempt.
			if(msg.what==0){
				Context context = getApplicationContext();
				Intent service = new Intent(context, XGPushService.class);
				context.startService(service);
				registXGPush();
			}else{
				String name = aq.id(R.id.login_name).getText().toString();
				String pwd = aq.id(R.id.login_pwd).getText().toString();
				String pswSp = login.getPassWord();
				// The MD5 path is taken only when both the stored plain password and the field are
				// empty; otherwise the field is sent as plain text.
				if (TextUtils.isEmpty(pswSp) && TextUtils.isEmpty(pwd)) {
					login.loginMD5(name, pwd, Utils.createLoadingDialog(ActLogin.this));
				}else{
					login.login(name, pwd, Utils.createLoadingDialog(ActLogin.this));
				}
			}
		}
	};

	private void registXGPush(){
		registLoading = Utils.createLoadingDialog(ActLogin.this);
		registLoading.show();
		// Both callbacks only post to mHandler, so dismissing the dialog and logging in both
		// happen in handleMessage. The token or error text carried in obj is not read there.
		XGPushManager.registerPush(getApplicationContext(),
				new XGIOperateCallback() {
					@Override
					public void onSuccess(Object data, int flag) {
						Message msg = new Message();
						msg.obj = data;
						msg.what = 1;
						mHandler.sendMessage(msg);
					}

					@Override
					public void onFail(Object data, int errCode, String msg) {
						Message _msg = new Message();
						_msg.obj = "+++ register push fail. token:" + data
								+ ", errCode:" + errCode + ",msg:" + msg;
						_msg.what = 1;
						mHandler.sendMessage(_msg);
					}
				});
	}

}
