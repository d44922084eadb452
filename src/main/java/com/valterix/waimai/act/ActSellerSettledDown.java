/*
 * Collects a name and contact for a merchant application and submits them. A click checks that
 * both fields are non-empty, then submit builds a feedback URL with URI-encoded values, adding
 * userid when sg.id is non-empty. The request runs behind a loading dialog. A code of "1" shows
 * success and closes the screen; any other code shows the server's msg.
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

public class ActSellerSettledDown extends TempBaseActivity implements
		View.OnClickListener {

	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_seller_settled_donw);
		title("商家入驻");

		// onClick ignores which view was clicked, so only this button should register the
		// listener.
		aq.id(R.id.seller_go).clicked(this);
	}

	@Override
	public void onClick(View v) {
		String name = aq.id(R.id.seller_name).getText().toString();
		String contact = aq.id(R.id.seller_contact).getText().toString();

		if (TextUtils.isEmpty(name)) {
			toast("请输入您的称呼");
			return;
		}

		if (TextUtils.isEmpty(contact)) {
			toast("请输入您的联系方式");
			return;
		}

		submit(name, contact);

	}

	private void submit(String name, String phone) {
		String url;

		// sg.id is inserted as it is, while name and phone are URI-encoded.
		if (TextUtils.isEmpty(sg.id)) {

			url = Const.URL_SUFFIX_INDEX
					+ String.format(
							"&c=feedback&f=seller_access&name=%s&phone=%s",
							Uri.encode(name), Uri.encode(phone));
		} else {

			url = Const.URL_SUFFIX_INDEX
					+ String.format(
							"&c=feedback&f=seller_access&name=%s&phone=%s&userid=%s",
							Uri.encode(name), Uri.encode(phone), sg.id);

		}

		aq.progress(Utils.createLoadingDialog(this)).ajax(url,
				JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url,

					JSONObject object, AjaxStatus status) {
						// A null object means the request or JSON parsing failed, so a network
						// error toast is shown and the form stays open.
						if (object == null) {
							toast_net_error();
						} else {
							try {
								String code = object.getString("code");
								String msg = object.getString("msg");
								if (!"1".equals(code)) {
									toast(msg);
								} else {
									toast("提交成功");
									finish();
								}
							} catch (JSONException e) {
								// A response missing code or msg only prints the error; no toast
								// is shown and the screen stays open.
								e.printStackTrace();
							}
						}
					}

				});

	}

}
