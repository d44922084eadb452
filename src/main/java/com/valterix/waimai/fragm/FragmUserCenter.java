/*
 * Builds the user center screen. It binds click handlers, shows the version label and, on each
 * resume, redraws balances and login state from sg. An empty sg.id means no user is logged in, and
 * most entries then open the login screen instead of their own page. One button raises an event
 * for the host through fragmEventListener, and another forces a Umeng update check.
 */
package com.valterix.waimai.fragm;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valterix.waimai.act.ActAbout;
import com.valterix.waimai.act.ActAddrList;
import com.valterix.waimai.act.ActColle;
import com.valterix.waimai.act.ActFeedBack;
import com.valterix.waimai.act.ActIntegral;
import com.valterix.waimai.act.ActLogin;
import com.valterix.waimai.act.ActMyInformation;
import com.valterix.waimai.act.ActMyRedBag;
import com.valterix.waimai.act.ActMyRequest;
import com.valterix.waimai.act.ActMyWallet;
import com.valterix.waimai.template.TempFragment;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

/*************************************
 * FUNCTION: 个人中心
 * 
 ************************************
 */
public class FragmUserCenter extends TempFragment implements View.OnClickListener {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		containerView = inflater.inflate(R.layout.sg_fragm_user_center, null);
		return containerView;
	}
	

	@Override
	protected void init() {
		// Buttons 1 to 10 are found by resource name, so their layout ids must follow the pattern
		// sg_center_btnN.
		for (int i = 1; i <= 10; i++) {
			int resId = getResources().getIdentifier("sg_center_btn" + i,
					"id", getActivity().getPackageName());
			aq.id(resId).clicked(this);
		}
		aq.id(R.id.sg_center_btn_myhongbao).clicked(this);
		
		aq.id(R.id.sg_center_edit).clicked(this);
		aq.id(R.id.sg_center_edit_layout).clicked(this);
		aq.id(R.id.sg_center_goto_login).clicked(this);
		aq.id(R.id.sg_center_login_layout).clicked(this);

		// The label reads "v" followed by the version name, for example "v1.2"; if the package
		// lookup fails the label keeps its layout text.
		try {
			String versionName = Utils.getVersionName(getActivity());
			aq.id(R.id.sg_center_version).text(String.format("v%s", versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sg_center_edit_layout:
		case R.id.sg_center_edit: {
			// The same empty-id test guards the wallet, points, addresses, requests and favourites
			// entries.
			if ("".equals(sg.id)) {
				skipPage(ActLogin.class);
			} else {
				skipPage(ActMyInformation.class);
			}
			break;
		}
		case R.id.sg_center_login_layout:
		case R.id.sg_center_goto_login: {
			skipPage(ActLogin.class);
			break;
		}
		case R.id.sg_center_btn1: {
			if ("".equals(sg.id)) {
				skipPage(ActLogin.class);
			} else {
				skipPage(ActMyWallet.class);
			}
			break;
		}
		case R.id.sg_center_btn_myhongbao: {
			skipPage(ActMyRedBag.class);
			break;
		}

		case R.id.sg_center_btn2: {
			if ("".equals(sg.id)) {
				skipPage(ActLogin.class);
			} else {
				skipPage(ActIntegral.class);
			}
			break;
		}
		case R.id.sg_center_btn4: {
			if ("".equals(sg.id)) {
				skipPage(ActLogin.class);
			} else {
				skipPage(ActAddrList.class);
			}
			break;
		}
		case R.id.sg_center_btn6: {
			// This entry is handled by whichever host has set the listener; with none set the tap
			// does nothing.
			if(fragmEventListener != null){
				fragmEventListener.onFragmEvent(this);
			}
			break;
		}
		case R.id.sg_center_btn10: {
			if ("".equals(sg.id)) {
				skipPage(ActLogin.class);
			} else {
				skipPage(ActMyRequest.class);
			}
			break;
		}
		case R.id.sg_center_btn3: {
			if ("".equals(sg.id)) {
				skipPage(ActLogin.class);
			} else {
				skipPage(ActColle.class);
			}
			break;
		}
		case R.id.sg_center_btn7: {
			skipPage(ActFeedBack.class);
			break;
		}
		case R.id.sg_center_btn8: {
			toast("检查中，请稍后...");
			// The check is allowed over any network, not only Wi-Fi, and the listener below
			// reports its result.
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			UmengUpdateAgent.forceUpdate(getActivity());
			UmengUpdateAgent.setUpdateListener(new MyUmengUpdateListener());
			break;
		}
		case R.id.sg_center_btn9: {
			skipPage(ActAbout.class);
			break;
		}

		default:
			break;
		}
	}

	public class MyUmengUpdateListener implements UmengUpdateListener {
		@Override
		public void onUpdateReturned(int updateStatus,
				UpdateResponse updateResponse) {
			switch (updateStatus) {
			// Only status 1 gives feedback here, a toast saying the app is already up to date.
			case 1:
				toast("当前版本是最新版本");
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		refreshUserState();
	}

	/**
	 * Public so that other code can redraw the header after sg changes. Amounts are shown with a ￥
	 * prefix. A logged-in user sees name, phone and the edit layout; otherwise those texts are
	 * cleared and the login layout is shown.
	 */
	public void refreshUserState() {
		aq.id(R.id.sg_center_point).text("￥" + sg.point);
		aq.id(R.id.sg_center_integral).text(sg.integral);
		aq.id(R.id.sg_center_hongbao).text("￥" + sg.hongbao);
		if (!"".equals(sg.id)) {
			aq.id(R.id.sg_center_username).text("用户名：" + sg.name);
			aq.id(R.id.sg_center_userphone).text("手机号：" + sg.phone);
			aq.id(R.id.sg_center_edit_layout).visible();
			aq.id(R.id.sg_center_login_layout).gone();
		}else {
			aq.id(R.id.sg_center_username).text("");
			aq.id(R.id.sg_center_userphone).text("");
			aq.id(R.id.sg_center_edit_layout).gone();
			aq.id(R.id.sg_center_login_layout).visible();
		}
	}

}
