/*
 * Shows the user's card balances fetched from the server and links to the recharge and history
 * screens. On creation the balances are requested once. When the screen resumes with
 * ActRecharge.isClose set, it clears the flag, plays a coin-drop animation in a transparent dialog
 * and requests the balances again. The animation fades the wallet in, then drops the coin onto it
 * while a frame animation runs, then plays a sound and dismisses the dialog.
 */
package com.valterix.waimai.act;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import org.json.JSONObject;

public class ActMyWallet extends TempBaseActivity implements
		View.OnClickListener {
	private AnimationDrawable walletChange;
	private ImageView move, jing;
	private AnimationDrawable animationDrawable;
	/**
	 * Created anew by each setAnimation call and dismissed when the coin's fall ends.
	 */
	private Dialog dialog;
	/**
	 * Kept as a field so the previous sound can be released before a new one is created, and
	 * released again in onDestroy.
	 */
	private MediaPlayer player;

	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_mywallet);
		initControl();
	}

	// 初始化控件和数据
	private void initControl() {
		title("我的饭卡");
		aq.id(R.id.sg_order).visibility(View.VISIBLE);
		aq.id(R.id.mywallet_rechargebutton).clicked(this);
		aq.id(R.id.sg_order).clicked(this);
		getData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mywallet_rechargebutton:
			skipPage(ActRecharge.class);
			break;
		case R.id.sg_order:			
			skipPage(ActMyHistory.class);
			break;
		}
	}

	/**
	 * On code "1", both balances fill their labels and are copied into shared fields, and only
	 * then is the main layout revealed. A null response shows a toast. A missing key is only
	 * printed, leaving the layout as it was.
	 */
	private void getData() {
		String url=Const.URL_SUFFIX_INDEX+"&c=user&f=refresh_red&userid="+sg.id;
		aq.progress(Utils.createLoadingDialog(this)).ajax(url,JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject ob,AjaxStatus status) {
				if(ob==null){
					toast("获取数据失败");
				}else{
					try {
						String code=ob.getString("code");
						if("1".equals(code)){
							JSONObject obb=ob.getJSONObject("result");
							aq.id(R.id.mywallet_money).text("￥"+obb.getString("point"));
							aq.id(R.id.mywallet_wallet).text("￥"+obb.getString("hongbao"));	
							sg.point = obb.getString("point");
							sg.hongbao = obb.getString("hongbao");	
							aq.id(R.id.wallet_mainlayout).visibility(View.VISIBLE);
						}else{
							toast(ob.getString("msg"));
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}			
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is static on ActRecharge and is cleared first, so the animation plays once per
		// recharge rather than on every later resume.
		if (ActRecharge.isClose) {
			ActRecharge.isClose = false;
			setAnimation();
			getData();
		}
	}

	private void setAnimation() {
		View animLayout = getLayoutInflater().inflate(
				R.layout.sg_act_mywallet_animation, null);
		dialog = new Dialog(this, R.style.Transparent);
		dialog.getWindow().setContentView(animLayout);
		dialog.show();

		move = (ImageView) animLayout.findViewById(R.id.money_img);
		jing = (ImageView) animLayout.findViewById(R.id.wallet_img);
		prepareAnimation();

	}

	/**
	 * The wallet's position is only known after layout. The listener removes itself on its first
	 * call so the animation starts once, and the wallet's top in the window becomes the coin's
	 * fall distance.
	 */
	private void prepareAnimation() {
		// 等布局完成后取钱包位置再开始动画
		ViewTreeObserver vto2 = jing.getViewTreeObserver();
		vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				jing.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int[] y = new int[2];
				jing.getLocationInWindow(y);
				startAnimation(y[1]);
			}
		});
	}

	/**
	 * distance is a pixel offset downward from the coin's own position. For example, a wallet top
	 * at 900 moves the coin 900 px down over 800 ms.
	 */
	private void startAnimation(int distance) {
		// 创建出一个TranslateAnimation
		final TranslateAnimation tAni = new TranslateAnimation(0f, 0f, 0f, distance);
		// Keeps the coin at the end of its fall instead of snapping back.
		tAni.setFillAfter(true);
		tAni.setDuration(800);

        AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
        alphaAnim.setFillAfter(true);
        alphaAnim.setDuration(500);
		jing.setAnimation(alphaAnim);
		//将动画效果传入ImageView
        
        alphaAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The coin starts falling only after the 500 ms wallet fade ends, with its frame
				// animation running during the fall.
				move.startAnimation(tAni);
				move.setBackgroundResource(R.drawable.money_dwon);
				animationDrawable = (AnimationDrawable) move.getBackground();
				animationDrawable.start();
			}
		});
        
		
		// 动画的结束监听事件
		tAni.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (player != null) player.release(); // the last coin's sound has long ended
				player = MediaPlayer.create(ActMyWallet.this, R.raw.diaoluo_money);
				player.start();
				
				// The coin is hidden before the dialog closes so it does not stay drawn at its
				// final position.
				move.setVisibility(View.GONE);
				dialog.dismiss();
			}

		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (player != null) player.release();
	}

}
