/*
 * Lottery page. One request made from init loads the user's draw state and a list of entries. The
 * top-level values fill the header TextViews, while the result array is turned into maps, appended
 * to list, and then rendered by addView as one inflated row per map inside a LinearLayout. The
 * header button opens the draw history and the return button opens the cash-back page.
 */
package com.valterix.waimai.act;

import android.view.View;
import android.view.View.OnClickListener;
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

public class ActLuckDraw extends TempBaseActivity implements OnClickListener {

	private TextView consumptionMoneyView;
	private TextView surPlusView;
	private TextView lotteryTimeView;
	private TextView luckdrawNumberView;
	private TextView myNumberView;
	private LinearLayout viewContainer;
	private TextView returnView;
	private TextView ruleView;

	/**
	 * Only getData writes it and only addView reads it. addView appends a row for every entry and
	 * never clears the container, so entries added twice would show twice.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_luckdraw);
		title("抽奖活动");
		aq.id(R.id.sg_header_btn).text("历史记录").visible().clicked(this);
		viewContainer = fv(R.id.luckdraw_container);
		consumptionMoneyView = fv(R.id.luckdraw_consumptionmoney);
		surPlusView = fv(R.id.luckdraw_onlytimes);
		lotteryTimeView = fv(R.id.luckdraw_time);
		luckdrawNumberView = fv(R.id.luckdraw_number);
		aq.id(R.id.luckdraw_return).clicked(this);
		aq.id(R.id.luckdraw_rule).clicked(this);
		myNumberView = fv(R.id.luckdraw_mynumber);

		// 获取数据

		getData();
	}

	private void getData() {
		// The user id comes from sg, which this page reads but never sets.
		String url = String.format(Const.URL_SEPARATOR
				+ "index.php?m=KaiJian&f=result&userid=%s", sg.id);
		aq.progress(Utils.createLoadingDialog(this)).ajax(url,
				JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject ob,
							AjaxStatus status) {
						if (null == ob) {
							toast_net_error();
							return;
						} else {
							try {
								String code = ob.getString("code");
								if ("1".equals(code)) {
									String winning_number = ob
											.getString("winning_number");
									String prize_time = ob
											.getString("prize_time");
									String consume_money = ob
											.getString("consume_money");
									String user_prize_number = ob
											.getString("user_prize_number");
									String you_number = ob.getString("you_number");
									// An empty winning number means the draw has not happened yet,
									// so a label and a distinct background are shown. Otherwise
									// the number is shown and the background stays as the layout
									// defines it.
									if("".equals(winning_number)){
										luckdrawNumberView.setText("未开奖");
										luckdrawNumberView.setBackgroundResource(R.drawable.sg_act_luckdraw_nolottery_bg);
									}else{
										luckdrawNumberView.setText(winning_number);
									}
									lotteryTimeView.setText(prize_time);
									surPlusView.setText(user_prize_number);
									consumptionMoneyView.setText(consume_money);
									myNumberView.setText(you_number);
									// All rows are parsed into list before addView runs, so rows
									// appear only if the whole array is read without error.
									JSONArray result= ob.getJSONArray("result");
									for(int i=0;i<result.length();i++){
										JSONObject obb=result.getJSONObject(i);
										// Each map is expected to hold the keys number and phone,
										// which addView reads. A missing key gives null, and the
										// row shows blank text.
										Map<String, String> map = Utils.createMapFromJsonObject(obb);
										list.add(map);
									}
									addView();
								} else {
									toast("获取失败");
								}
							} catch (Exception e) {
								// On a parse error, any header fields already set before the
								// failing key keep their new values.
								e.printStackTrace();
							}
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.luckdraw_return:
			// 跳入返现页
			skipPage(ActReturn.class);
			break;
		case R.id.sg_header_btn:
			// 跳入历史记录页
			skipPage(ActLuckDrawHistory.class);
			break;
		}
	}
	
	private void addView(){
		for(int i=0;i<list.size();i++){
			// Each row is inflated without a parent and then appended, so the container only grows
			// and is never cleared here.
			View v = getLayoutInflater().inflate(R.layout.sg_act_luckdraw_item, null);
			TextView sequenceView= fv(v, R.id.luckdraw_sequence);
			TextView phoneView= fv(v, R.id.luckdraw_phone);
			String sequence=list.get(i).get("number");
			String phone=list.get(i).get("phone");
			sequenceView.setText(sequence);
			phoneView.setText(phone);
			viewContainer.addView(v);
		}
	}

}
