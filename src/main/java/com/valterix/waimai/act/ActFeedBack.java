/*
 * Collects feedback text and an optional contact number and posts them to the feedback endpoint.
 * The user id is added when sg.id is set. On code "1" it shows a success toast and closes;
 * otherwise it shows the server's message.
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

public class ActFeedBack extends TempBaseActivity implements View.OnClickListener {
	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_feedback);
		title("意见反馈");
		aq.id(R.id.feedback).clicked(this);
	}

	@Override
	public void onClick(View v) {
		// Only the content is required; an empty contact is still sent as an empty phone value.
		String cont = aq.id(R.id.feedback_cont).getText().toString();
		String phone = aq.id(R.id.feedback_contact).getText().toString();

		if (TextUtils.isEmpty(cont)) {
			toast("请输入反馈内容");
		} else {
			submit(cont, phone);
		}

	}

	private void submit(String cont, String phone) {
		String url = "";

		// userid is appended only when sg.id is non-empty; content and phone are percent-encoded,
		// and sg.id goes in as it is.
		if (TextUtils.isEmpty(sg.id)) {
			url = Const.URL_SUFFIX_INDEX + String.format("&c=feedback&content=%s&phone=%s", Uri.encode(cont), Uri.encode(phone));
		} else {
			url = Const.URL_SUFFIX_INDEX + String.format("&c=feedback&content=%s&phone=%s&userid=%s", Uri.encode(cont), Uri.encode(phone), sg.id);
		}

		aq.progress(Utils.createLoadingDialog(this)).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object == null) {
					toast_net_error();
				} else {
					try {
						String code = object.getString("code");
						String msg = object.getString("msg");

						// The fixed success toast replaces the server message, which is shown only
						// on failure.
						if ("1".equals(code)) {
							toast("提交成功");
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
