/*
 * Lets the user rate an item and write a comment. The text is required before anything is sent. On
 * code "1" from comment_add it raises the static isComment flag and closes the screen. The item id
 * comes from the starting intent's "id" extra.
 */
package com.valterix.waimai.act;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RatingBar;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 评价页面
 */
public class ActComment extends TempBaseActivity implements View.OnClickListener {

	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_comment);
		title("评价");
		// Reset on each start so the flag reports only a comment posted from this screen.
		isComment = false;
		aq.id(R.id.comment).clicked(this);
	}

	@Override
	public void onClick(View v) {
		String cont = aq.id(R.id.comment_cont).getText().toString();
		if (TextUtils.isEmpty(cont)) {
			toast("请输入您的评价");
		} else {
			comment();
		}
	}

	/**
	 * Public and static, so other classes can read it after this activity has finished.
	 */
	public static boolean isComment = false;

	private void comment() {
		String id = getIntent().getExtras().getString("id");
		String cont = aq.id(R.id.comment_cont).getText().toString();
		RatingBar mRatingBar = fv(R.id.comment_rating);

		// The rating is cut to an int, so 3.5 stars is sent as star1=3.
		int star = (int) mRatingBar.getRating();

		// The comment text is percent-encoded with Uri.encode so spaces, ampersands and Chinese
		// characters survive in the query string.
		String url = Const.URL_SUFFIX_INDEX + String.format("&c=company&f=comment_add&id=%s&star1=%d&content=%s", id, star, Uri.encode(cont));

		aq.progress(Utils.createLoadingDialog(this)).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object == null) {
					toast_net_error();
				} else {

					try {
						String code = object.getString("code");
						String msg = object.getString("msg");
						// The server message is shown for success and failure alike.
						toast(msg);

						if ("1".equals(code)) {
							isComment = true;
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
