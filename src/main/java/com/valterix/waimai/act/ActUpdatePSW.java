/*
 * Change-password screen. A tap on the confirm button validates the three fields, then sends the
 * current and new passwords to the server. On success it logs out through sg.logout() and closes
 * the screen.
 */
package com.valterix.waimai.act;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ActUpdatePSW extends TempBaseActivity implements
		View.OnClickListener {

	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_updatepsw);
		title("修改密码");

		aq.id(R.id.update_ok).clicked(this);

	}

	@Override
	public void onClick(View v) {
		// Fields are read on each click. Only update_ok is registered as a click source.
		String currPwd = aq.id(R.id.update_pwd_curr).getText().toString();
		String newPwd = aq.id(R.id.update_pwd_newpwd).getText().toString();
		String newPwd2 = aq.id(R.id.update_pwd_newpwd2).getText().toString();

		// Checks run in order: current password not empty, new password 6 to 16 characters
		// inclusive, then both copies matching. For example, a 5-character "abc12" is rejected at
		// the second check.
		if (TextUtils.isEmpty(currPwd)) {
			toast("请输入当前密码");
		} else if ((newPwd.length() < 6) || (newPwd.length() > 16)) {
			toast("密码在6~16之间");
		} else if (!newPwd.equals(newPwd2)) {
			toast("两次密码不一致");
		} else {
			update(currPwd, newPwd, newPwd2);
		}
	}

	private void update(String currPwd, String newPwd, String newPwd2) {
		// passwords are encoded so characters like '&' cannot alter the query
		String url = Const.URL_SUFFIX_INDEX
				+ String.format("&c=user&f=update_pass&userid=%s&old_pass=%s&new_pass=%s&repeat_pass=%s", sg.id,
						Uri.encode(currPwd), Uri.encode(newPwd), Uri.encode(newPwd2));
		aq.progress(Utils.createLoadingDialog(this)).ajax(url,
				JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if (object == null) {
							toast_net_error();
						} else {
							try {
								String code = object.getString("code");
								String msg = object.getString("msg");
								// Any code other than "1" shows the server's message. A malformed
								// response is only logged, with no toast.
								if (!"1".equals(code)) {
									toast(msg);
								} else {
									toast("密码修改成功");
									// After success the session is cleared before the screen
									// closes, so the new password is needed to sign in again.
									sg.logout();
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}
				});

	}

}
