/*
 * Shows the user's points from sg.integral, read once at init. The header's order button becomes a
 * link to the points record, a return button opens the gift list, and the explanation area gets a
 * table view.
 */
package com.valterix.waimai.act;

import android.view.View;
import android.widget.LinearLayout;

import com.valterix.waimai.custom.SGTableView;
import com.valterix.waimai.template.TempBaseActivity;
import com.shougou.kuaican.R;

/** 我的积分界面 **/
public class ActIntegral extends TempBaseActivity implements View.OnClickListener {

	private LinearLayout mExplain;

	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_integral);
		title("我的积分");
		aq.id(R.id.sg_order).visible().text("记录").clicked(this);
		aq.id(R.id.integral_return).clicked(this);
		mExplain = fv(R.id.integral_explain);

		aq.id(R.id.integral_count).text(sg.integral);

		SGTableView tableView = new SGTableView(getAct());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// The table's own rect height replaces MATCH_PARENT, so the explanation container is
		// exactly as tall as the drawn table.
		params.height = tableView.getRectHeight();
		tableView.setLayoutParams(params);

		mExplain.addView(tableView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.integral_return:
			skipPage(ActGiftList.class);
			break;
		case R.id.sg_order:// 积分记录
			skipPage(ActIntegralRecord.class);
			break;
		}
	}
}
