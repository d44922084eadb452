/*
 * Lets the user submit an invitation code. An empty entry is rejected with a toast; otherwise the
 * code is sent with sg.id and the device id. A reply with code "1" stores the entered code in
 * sg.request_code and closes the screen.
 */
package com.valterix.waimai.act;

import android.text.TextUtils;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ActRequestCode extends TempBaseActivity implements
		View.OnClickListener {
	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_request_code);
		title("绑定邀请码");
		aq.id(R.id.request_ok).clicked(this);
	}

	@Override
	public void onClick(View v) {
		// The only registered click target is request_ok, so the view id is not checked.
		final String request_code = aq.id(R.id.request_code).getText()
				.toString();
		if (TextUtils.isEmpty(request_code)) {
			toast("请输入邀请码");
		} else {
			request(request_code);
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private void request(final String request_code) {
		String url = Const.URL_SUFFIX_INDEX
				+ String.format("&c=user&f=add_code&tjr_userid=%s&by_userid=%s&phone_id=%s",sg.id,encode(request_code),Utils.getOnlyId(this));
		System.out.println(url);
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
								// msg is read even on success, so a reply without it ends in the
								// catch with no toast and no finish.
								String msg = object.getString("msg");
								if ("1".equals(code)) {
									toast("绑定成功");
									sg.request_code = request_code;
									finish();
								} else {
									toast(msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
}
