/*
 * Shows the layout for changing the user name, titled accordingly, with no further behavior.
 */
package com.valterix.waimai.act;

import com.valterix.waimai.template.TempBaseActivity;
import com.shougou.kuaican.R;

/**
 * 修改用户名
 */
public class ActUpdateUserName extends TempBaseActivity{

	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_updateusername);
		initControl();
	}

	/** 初始化控件 */
	private void initControl() {
		title("修改用户名");
	}
	
}
