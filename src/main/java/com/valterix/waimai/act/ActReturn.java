/*
 * Loads return records for sg.id when the screen opens and displays them. The reply's NumberOf
 * value goes into a counter view. Each element of its result array is converted to a map in the
 * list field, and only after the whole array is converted does addView inflate one row per map
 * showing addtime and state.
 */
package com.valterix.waimai.act;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消费返抽奖
 * 
 */
public class ActReturn extends TempBaseActivity implements View.OnClickListener {

	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private LinearLayout viewContainer;
	private TextView LJView, clearView;

	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_luckdraw_return);
		title("积累返还");
		viewContainer = fv(R.id.luckdraw_container);
		LJView = fv(R.id.luckdraw_number);
		clearView = fv(R.id.return_clear);
		clearView.setOnClickListener(this);
		getData();
	}

	private void getData() {
		// The constant prefix is part of the format string, so the user id fills its single %s
		// placeholder.
		String url = String.format(Const.URL_SUFFIX_INDEX
				+ "&c=index&f=ReturnIntegral&userid=%s", sg.id);
		aq.progress(Utils.createLoadingDialog(this)).ajax(url, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject ob,
							AjaxStatus status) {
						if (ob == null) {
							toast_net_error();
						} else {
							try {
								String code = ob.getString("code");
								if ("1".equals(code)) {
									LJView.setText(ob
											.getString("NumberOf"));
									// If any element fails to parse, the exception skips addView,
									// so no rows appear even for elements already added to the
									// list.
									JSONArray result = ob.getJSONArray("result");
									for (int i = 0; i < result.length(); i++) {
										JSONObject obb = result.getJSONObject(i);
										Map<String, String> map = Utils
												.createMapFromJsonObject(obb);
										list.add(map);
									}
									addView();
								} else {
									toast("获取失败");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}
	}

	private void addView() {
		for (int i = 0; i < list.size(); i++) {
			// Inflated with a null parent, so the row is attached only by the addView call below;
			// a record missing addtime or state passes null to setText.
			View v = getLayoutInflater().inflate(R.layout.sg_item_luckdraw_return, null);
			TextView dateView = fv(v,R.id.luckdraw_date);
			TextView stateView = fv(v, R.id.luckdraw_status);
			String date = list.get(i).get("addtime");
			String state = list.get(i).get("state");
			dateView.setText(date);
			stateView.setText(state);
			viewContainer.addView(v);
		}
	}
}
