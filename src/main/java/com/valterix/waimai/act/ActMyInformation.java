/*
 * Shows the logged-in user's name, phone, own code and request code, all taken from the shared sg
 * session, and opens an editing screen for each row. The fields are refreshed in onResume, so
 * edits made on those screens appear on return. If sg.id is empty at resume, for example after
 * logout, the screen closes. Logout first asks for confirmation, then clears the session and
 * finishes.
 */
package com.valterix.waimai.act;

import android.text.TextUtils;
import android.view.View;

import com.valterix.waimai.custom.PromptAlert;
import com.valterix.waimai.custom.SGLogin;
import com.valterix.waimai.template.TempBaseActivity;
import com.shougou.kuaican.R;

/**
 * 我的信息
 * 
 * 
 */
public class ActMyInformation extends TempBaseActivity implements View.OnClickListener {

	@Override
	protected void init() {

		loadMainUI(R.layout.sg_act_myinformation);
		title("我的信息");
		aq.id(R.id.information_layout1).clicked(this);
		aq.id(R.id.information_layout2).clicked(this);
		aq.id(R.id.information_layout3).clicked(this);
		aq.id(R.id.myinformation_logout).clicked(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (TextUtils.isEmpty(sg.id)) {
			finish();
		} else {
			aq.id(R.id.user_info_name).text(sg.name);
			aq.id(R.id.user_info_phone).text(sg.phone);
			aq.id(R.id.user_info_mycode).text(sg.id);
			aq.id(R.id.user_info_othercode).text(sg.request_code);
			// A request code can be entered only while none is set. Once sg.request_code has a
			// value, the arrow is hidden and row 4 loses its click listener and is disabled.
			if (TextUtils.isEmpty(sg.request_code)) {
				aq.id(R.id.user_info_othercode_arrow).visible();
				aq.id(R.id.information_layout4).clicked(this).enabled(true);
			} else {
				aq.id(R.id.user_info_othercode_arrow).invisible();
				aq.id(R.id.information_layout4).clicked(null).enabled(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 用户名
		case R.id.information_layout1:
			skipPage(ActUpdateUserName.class);
			break;
		// 手机号
		case R.id.information_layout2:
			skipPage(ActUpdatePhone.class);
			break;
		// 邀请码
		case R.id.information_layout4:
			skipPage(ActRequestCode.class);
			break;
		// 修改密码
		case R.id.information_layout3:
			skipPage(ActUpdatePSW.class);
			break;
		// 退出登录
		case R.id.myinformation_logout:
			logoutAlert();
			break;
		default:
			break;
		}
	}

	private void logoutAlert() {
		final PromptAlert alert = new PromptAlert(ActMyInformation.this);
		alert.setTitle("提示");
		alert.setContent("您确定要退出登录吗？");
		alert.setBtnLeftText("退出登录");
		alert.setBtnRightText("取消");
		// Only the left button, which reads 退出登录, gets a listener here. It dismisses the dialog
		// before clearing the session and closing the screen.
		alert.setOnBtnLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
				sg.logout();
				new SGLogin(ActMyInformation.this).setCancellation(true);
				finish();
			}
		});
		alert.show();
	}
}
