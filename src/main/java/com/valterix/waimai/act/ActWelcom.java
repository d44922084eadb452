/*
 * Runs the splash screen: it goes fullscreen, registers for push and online configuration, then
 * plays a welcome animation. When the animation ends, it compares the version code saved in the
 * "sg_guide" preferences with the installed one and opens the guide for a new install or upgrade,
 * or the home screen otherwise.
 */
package com.valterix.waimai.act;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.valterix.waimai.application.SGApplication;
import com.valterix.waimai.template.TemplateActivity;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

public class ActWelcom extends TemplateActivity {
	private LinearLayout layout;
	private Animation anim;
	private SharedPreferences sp;

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 全屏幕
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		XGPushConfig.enableDebug(this, false);
		XGPushManager.registerPush(getApplicationContext());
		// 启动在线参数配置
		MobclickAgent.updateOnlineConfig(this);
		setContentView(R.layout.sg_act_welcome);
		// Called directly because this screen sets its own content view instead of relying on the
		// base template.
		init();
	}

	/**
	 * 返回滑动关闭设置
	 * 
	 * @return 返回True则支持滑动关闭
	 */
	@Override
	public boolean getSupportSlide() {
		// Returning false turns off swipe-to-close on the splash screen.
		return false;
	}

	@Override
	protected void init() {
		sp = getSharedPreferences("sg_guide", MODE_PRIVATE);
		layout = fv(R.id.welcome_layout);
		anim = AnimationUtils.loadAnimation(this, R.anim.welcome);
		// Fill-after keeps the layout in the animation's final state until the next screen opens.
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		layout.setAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				try {
					// A fresh install has no stored value and reads 0. With an installed code of 5
					// the guide is shown and 5 is saved, so the next launch (5 is not greater than
					// 5) goes straight to home.
					int versionCode = sp.getInt("versionCode", 0);
					int currCode = Utils.getVersonCode(getAct());

					if (currCode > versionCode) {
						SharedPreferences.Editor edit = sp.edit();
						edit.putInt("versionCode", currCode);
						edit.commit();
						skipPage(ActGuide.class);
					} else {
						skipPage(ActHome.class);
					}

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} finally {
					// The splash screen finishes in every case, even if the version lookup throws
					// and no next screen was opened.
					finish();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back exits the whole application through the application object instead of just closing
		// this screen.
		SGApplication.getInstance().exit();
	}
}
