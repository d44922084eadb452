/*
 * Runs the main tabbed home screen. At launch it may forward a VIEW-intent link to a menu or web
 * page. When network is available it starts a location fix, a reverse geocode and an auto login,
 * and only the geocode callback builds the five-page ViewPager and bottom bar through initObj.
 * Bottom buttons and swipes both end in onPageSelected, which sets the title, refreshes the page
 * and restyles the bar. The user-center page opens a share panel whose image comes back from a
 * crop screen. The share path and the shopping-tab animation flag survive state saves.
 */
package com.valterix.waimai.act;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.makeramen.RoundedImageView;
import com.valterix.waimai.application.SGApplication;
import com.valterix.waimai.custom.IgnoredViewPager;
import com.valterix.waimai.custom.SGLocation;
import com.valterix.waimai.custom.SGLogin;
import com.valterix.waimai.custom.ShareAlert;
import com.valterix.waimai.fragm.FragmHome;
import com.valterix.waimai.fragm.FragmMessage;
import com.valterix.waimai.fragm.FragmOrder;
import com.valterix.waimai.fragm.FragmShopping;
import com.valterix.waimai.fragm.FragmUserCenter;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.template.TempFragment;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;
import com.umeng.update.UmengUpdateAgent;
import com.zxing.android.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ActHome extends TempBaseActivity implements View.OnClickListener, TempFragment.OnFragmEventListener,
		ShareAlert.onShareCompleteLisentner {

	private FragmHome mHome;
	private FragmOrder mOrder;
	private FragmMessage mMessage;
	private FragmShopping mShopping;
	private FragmUserCenter mUserCenter;
	private List<Fragment> mFragms;

	private SGLocation mSGlocation;
	private SGLogin login;
	private OnSGLocationListenerImpl mOnSGLocationListener;

	private IgnoredViewPager mViewPager;

	/**
	 * True while the third tab's icon is in its closed state. startShoppingAnimation clears it and
	 * stopShoppingAnimation sets it, so changeBtnStyle plays the close animation only after an
	 * open one.
	 */
	private boolean isCloseShopAnimation = true;

	private GeocodeSearch geocoderSearch;

	private ShareAlert shareAlert;

	/** 分享图片路径 **/
	private String shareImagePath;

	/**
	 * Window in milliseconds within which a second back press exits. touchTime holds the time of
	 * the last press that showed the hint; it starts at 0, so the first press always shows the
	 * hint.
	 */
	private final long waitTime = 2000;
	private long touchTime = 0;

	private ViewStub mViewStub;

	@Override
	protected void init() {
		// The header shows scan, logo and search instead of the back button.
		loadMainUI(R.layout.sg_act_home);
		aq.id(R.id.sg_back).gone();
		aq.id(R.id.sg_sweep).visible();
		aq.id(R.id.sg_logo).visible();
		aq.id(R.id.sg_search).visible();
		Intent i_getvalue = getIntent();
		String action = i_getvalue.getAction();
		// A VIEW intent with a query string is routed before the home UI is built. A query
		// containing "flag=SG" is split into a map, e.g. "flag=SG&type=store&id=5" gives
		// type=store and opens ActMenu; type "url" opens ActWebView, and any other type opens
		// nothing. Any other query is passed whole as the url of a web page.
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = i_getvalue.getData();
			if (uri != null && uri.getQuery() != null) {
				Class<? extends Activity> cls = null;
				String paramUrl = uri.getQuery();
				Map<String, String> map = new HashMap<String, String>();
				// 检查是不是手购的URL
				if (paramUrl.indexOf("flag=SG") >= 0) {
					String[] pairs = paramUrl.split("\\&");
					for (int i = 0; i < pairs.length; i++) {
						String[] keyValue = pairs[i].split("\\=");
						// A pair with no '=' maps its key to an empty string, so "a&b=1" yields
						// a="" instead of failing on index 1.
						map.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
					}
					if ("store".equals(map.get("type")) || "dishes".equals(map.get("type")))
						cls = ActMenu.class;
					else if ("url".equals(map.get("type"))) cls = ActWebView.class;
				} else {
					// 链接形式为完整网页链接
					map.put("url", paramUrl);
					map.put("title", "手购外卖");
					cls = ActWebView.class;
				}
				if (cls != null) skipPage(cls, Utils.createBundle(map));
			}
		}

		mViewStub = fv(R.id.view_stub);
		mViewStub.inflate();
	}

	/**
	 * Starts the location, geocode and login chain; the home pages themselves are built later,
	 * from the reverse-geocode callback.
	 */
	@Override
	protected void haveNetWork() {
		// 初始化定位相关
		initLocation();
	}

	@Override
	public boolean getSupportSlide() {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 初始化定位相关
	 */
	private void initLocation() {
		// 关闭已经开启的对话框
		if (mSGlocation != null) {
			// initLocation may run more than once, so the previous locator's dialog is closed
			// before a new locator, listener and geocoder replace the old ones.
			mSGlocation.closeDialog();
		}
		mOnSGLocationListener = new OnSGLocationListenerImpl();
		mSGlocation = new SGLocation(this);
		mSGlocation.setOnSGLocationListener(mOnSGLocationListener);
		mSGlocation.initProgressDialog();

		// 初始化地址解析
		geocoderSearch = new GeocodeSearch(this);
		// The geocoder must exist before mSGlocation.start(), because the location result queries
		// it straight away.
		geocoderSearch.setOnGeocodeSearchListener(new OnGeocodeSearchListenerImpl());

		// 开始定位
		mSGlocation.start();

		// 登录
		login = new SGLogin(this);
		// 检查是否有注销账号
		boolean iscancel = login.getCancellation();
		// Auto login runs unless the account is marked cancelled. With no stored password loginMD5
		// is used, otherwise login; both get a null callback.
		if (!iscancel) {
			String psw = login.getPassWord();
			if (TextUtils.isEmpty(psw)) {
				login.loginMD5(null);
			} else {
				login.login(null);
			}
		}

	}

	/**
	 * 初始化对象
	 */
	private void initObj() {
		// 友盟自动更新
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		// The update check runs on any network type, not only Wi-Fi, and repeats on each initObj
		// call.
		UmengUpdateAgent.update(this);

		// 显示主界面
		aq.id(R.id.home_content).visible();

		// initObj runs from the reverse-geocode callback, so each finished location cycle builds a
		// new fragment list and adapter.
		mViewPager = fv(R.id.sg_home_viewpager);
		mViewPager.setOnPageChangeListener(new OnPageChangeListenerImpl());
		mFragms = new ArrayList<Fragment>();
		// After a process restart the FragmentManager already holds restored fragments; reusing
		// them keeps the pager from creating a second instance of each page.
		List<Fragment> fragms = getSupportFragmentManager().getFragments();
		if (fragms != null) {
			// 复用已存在的Fragment
			for (Fragment frag : fragms) {
				if (frag instanceof FragmHome) mHome = (FragmHome) frag;
				if (frag instanceof FragmOrder) mOrder = (FragmOrder) frag;
				if (frag instanceof FragmUserCenter) mUserCenter = (FragmUserCenter) frag;
				if (frag instanceof FragmShopping) mShopping = (FragmShopping) frag;
				if (frag instanceof FragmMessage) mMessage = (FragmMessage) frag;
			}
		}
		// 创建Fragment
		if (mHome == null) mHome = new FragmHome();
		if (mOrder == null) mOrder = new FragmOrder();
		if (mUserCenter == null) mUserCenter = new FragmUserCenter();
		if (mShopping == null) mShopping = new FragmShopping();
		if (mMessage == null) mMessage = new FragmMessage();
		// Only the user-center page gets this activity as its event listener; its events open the
		// share panel in onFragmEvent.
		mUserCenter.setOnFragmEventListener(this);

		// List order defines page indices 0–4 used by onClick and onPageSelected; bottom button n
		// maps to page n-1.
		mFragms.add(mHome);// 首页
		mFragms.add(mOrder);// 订单
		mFragms.add(mShopping);// 购物
		mFragms.add(mMessage);// 消息
		mFragms.add(mUserCenter);// 个人中心

		mViewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		mViewPager.setPageMargin(Utils.getDip(this, 45.0F));
		// A limit of 6 covers the four other pages, so all five fragments stay alive once created.
		mViewPager.setOffscreenPageLimit(6);

		aq.id(R.id.sg_bottom_btn1).clicked(this);
		aq.id(R.id.sg_bottom_btn2).clicked(this);
		aq.id(R.id.sg_bottom_btn3).clicked(this);
		aq.id(R.id.sg_bottom_btn4).clicked(this);
		aq.id(R.id.sg_bottom_btn5).clicked(this);

		aq.id(R.id.sg_search).clicked(this);
		aq.id(R.id.sg_sweep).clicked(this);// 扫码

		// 默认选中第一个界面
		changeBtnStyle(1);

		// 刷新附近商家
		mHome.startRefresh();
	}

	/**
	 * 获取ViewPager控件
	 * 
	 * @return
	 */
	public IgnoredViewPager getIgnoredViewPager() {
		return mViewPager;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.sg_bottom_btn1:
			// 首页（附近商家）
			mViewPager.setCurrentItem(0);
			break;
		case R.id.sg_bottom_btn2:// 订单
			mViewPager.setCurrentItem(1);
			break;

		case R.id.sg_bottom_btn3:// 商城
			mViewPager.setCurrentItem(2);
			break;
		case R.id.sg_bottom_btn4:// 消息
				mViewPager.setCurrentItem(3);
			break;

		case R.id.sg_bottom_btn5:
			// 个人中心
				mViewPager.setCurrentItem(4);
			break;
		case R.id.sg_search:
			// 跳转手动搜索商家
			skipPage(ActSearchByName.class);
			break;
		case R.id.sg_sweep:
			skipPage(CaptureActivity.class); // 二维码扫描界面
			break;
		default:
			break;
		}
	}

	/**
	 * 改变底部按钮的样式
	 * 
	 * @param num
	 *            第几个
	 */
	private void changeBtnStyle(int num) {
		// Ids are looked up by name for i from 1 to 5. For example, i=2 resolves sg_bottom_img2,
		// sg_bottom_tv2 and the drawables sg_home_bottom_2_selected and sg_bottom_btn2. The
		// selected button gets a red label. Button 3 plays the open animation in place of a
		// selected background. Any other selected button first closes a running shopping
		// animation.
		for (int i = 1; i <= 5; i++) {
			int imgRes = getResources().getIdentifier("sg_bottom_img" + i, "id", getPackageName());
			int tvRes = getResources().getIdentifier("sg_bottom_tv" + i, "id", getPackageName());
			int selectedBgRes = getResources().getIdentifier("sg_home_bottom_" + i + "_selected", "drawable", getPackageName());
			int normalBgRes = getResources().getIdentifier("sg_bottom_btn" + i, "drawable", getPackageName());
			if (i == num) {
				if (num == 3) {
					startShoppingAnimation();
				} else {
					if (!isCloseShopAnimation) stopShoppingAnimation();
					aq.id(imgRes).background(selectedBgRes);
				}
				aq.id(tvRes).textColor(Color.parseColor("#E53B21"));
			} else {
				// Unselected icons get their normal drawable, and their labels take the color
				// state list.
				aq.id(imgRes).background(normalBgRes);
				ColorStateList cs = getResources().getColorStateList(R.drawable.sg_bottom_text_style);
				aq.id(tvRes).getTextView().setTextColor(cs);
			}
		}
	}

	@Override
	public void onFragmEvent(TempFragment fragm) {
		// 弹出分享对话框
		shareAlert = new ShareAlert(getAct(), getTemplateStatusBarHeight() + getTemplateHeaderHeight());
		shareAlert.setOnImageClickListener(new OnImageClickListenerImpl());
		shareAlert.setOnShareCompleteLisentner(this);
		shareAlert.show();
	}

	@Override
	public String onShareSuccess() {
		// 分享成功，重新获取积分
		getNewIntegral();
		return shareImagePath;
	}

	/**
	 * 开始购物车动画
	 */
	private void startShoppingAnimation() {
		// Clearing the flag first makes the next selection of another tab play the close
		// animation.
		isCloseShopAnimation = false;
		Animation animation = AnimationUtils.loadAnimation(ActHome.this, R.anim.anim_home_shopping_open);
		LinearInterpolator interpolator = new LinearInterpolator();
		animation.setInterpolator(interpolator);
		aq.id(R.id.sg_bottom_img3).getView().startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}

	/**
	 * 关闭购物车动画
	 */
	private void stopShoppingAnimation() {
		isCloseShopAnimation = true;
		Animation animation = AnimationUtils.loadAnimation(ActHome.this, R.anim.anim_home_shopping_close);
		LinearInterpolator interpolator = new LinearInterpolator();
		animation.setInterpolator(interpolator);
		aq.id(R.id.sg_bottom_img3).getView().startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Detaches the finished close animation from the icon.
				aq.id(R.id.sg_bottom_img3).getView().clearAnimation();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Key spellings, including the lowercase s in isCloseshopAnimation, must match the ones
		// read in onRestoreInstanceState.
		outState.putString("shareImagePath", shareImagePath);
		outState.putBoolean("isCloseshopAnimation", isCloseShopAnimation);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		shareImagePath = savedInstanceState.getString("shareImagePath");
		isCloseShopAnimation = savedInstanceState.getBoolean("isCloseshopAnimation");
	}

	@Override
	protected void onRecoveryValue(Bundle bundle) {
		// Restores only the share path, and only when a bundle is given.
		if (bundle != null) shareImagePath = bundle.getString("shareImagePath");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The cropped file path from the crop_path extra becomes the panel image. It is also the
		// path the panel asks for when sharing.
		if (resultCode == ActChoiceImage.RESULT_CROP) {// 裁剪图片的返回值
			// Made anew while the crop screen was open: the share panel is opened again for the image.
			if (shareAlert == null) onFragmEvent(null);
			shareImagePath = data.getStringExtra("crop_path");
			shareAlert.setImageBitmap(BitmapFactory.decodeFile(shareImagePath));
			shareAlert.setImagePathListener(new ShareAlert.GetImagePathListener() {

				@Override
				public String getPath() {
					return shareImagePath;
				}
			});
		}

	}

	/**
	 * 重新获取积分
	 */
	private void getNewIntegral() {
		// Runs only when sg.id is non-empty. On response code "1" the result string replaces
		// sg.integral. Other codes or a null body leave the points unchanged, and JSON errors are
		// only printed.
		if (!TextUtils.isEmpty(sg.id)) {
			AQuery aq = new AQuery(this);
			String url = Const.URL_SUFFIX_INDEX + "&c=user&f=share_app&userid=" + sg.id;
			aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(String url, JSONObject ob, AjaxStatus status) {
					if (ob != null) {
						try {
							String code = ob.getString("code");
							if ("1".equals(code)) {
								sg.integral = ob.getString("result");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the panel's bitmap once the activity is gone.
		if (shareAlert != null) shareAlert.recycleBitmap();
	}

	// 点选图片
	private class OnImageClickListenerImpl implements ShareAlert.OnImageClickListener {

		@Override
		public String onClick(RoundedImageView iv) {
			// ActChoiceImage is set up through static fields. These are the activity class to
			// return to, a recycled previous default bitmap, the current share image preloaded
			// when a path exists, and a 64 by 96 custom crop size. The result is matched on
			// RESULT_CROP in onActivityResult, not on request code 10.
			ActChoiceImage.shouldResultActivity = ActHome.this.getClass();
			ActChoiceImage.recycleDefaultBitmap();
			if (!TextUtils.isEmpty(shareImagePath)) ActChoiceImage.defaultBitmap = BitmapFactory.decodeFile(shareImagePath);
			Intent it = new Intent(getAct(), ActChoiceImage.class);
			Bundle b = new Bundle();
			ActChoiceImage.CUSTOM_WIDTH_SIDE_LENGTH = 64;
			ActChoiceImage.CUSTOM_HEIGHT_SIDE_LENGTH = 96;
			b.putInt("shape", ActChoiceImage.SHAPE_CUSTOM);
			b.putString("shouldSaveImagePath", Const.SHOUGOU_DIRECTORY_CROP);
			it.putExtras(b);
			startActivityForResult(it, 10);
			return shareImagePath;
		}
	}

	private class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Pages come from mFragms, so the adapter must be created after the list is filled.
			return mFragms.size();
		}

		@Override
		public Fragment getItem(int position) {
			return mFragms.get(position);
		}
	}

	private class OnPageChangeListenerImpl implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			// Logo and search are hidden on every page change and shown again only on page 0.
			// Pages 1, 3 and 4 refresh their fragment on each selection, and any position above 3
			// falls to the user center. The bar is then restyled with the 1-based index.
			aq.id(R.id.sg_logo).gone();
			aq.id(R.id.sg_search).gone();
			if (position == 0) {
				aq.id(R.id.sg_logo).visible();
				aq.id(R.id.sg_search).visible();
				title("手购外卖");
			} else if (position == 1) {
				title("我的订单");
				mOrder.refreshLayoutState();
			} else if (position == 2) {
				title("商城");
			} else if (position == 3) {
				title("消息");
				mMessage.refreshLayoutState();
			} else {
				title("个人中心");
				mUserCenter.refreshUserState();
			}
			// 滑动切换底部Btn
			changeBtnStyle(position + 1);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	}

	private class OnSGLocationListenerImpl implements SGLocation.OnSGLocationListener {

		@Override
		public void onStart(SGLocation sgloc) {
			// 显示对话框
			sgloc.showDialog();
		}

		@Override
		public void onResult(SGLocation sgloc, AMapLocation location) {
			// A null location is ignored, so the locator keeps running and its dialog stays open.
			// Otherwise the city code, city, address and coordinates are cached, the locator
			// stops, and a reverse geocode runs with a 200 m radius. LatLonPoint takes latitude
			// first, while setLngAndLat takes longitude first.
			if (location != null) {
				// 缓存城市编号、城市名、地址、经纬度
				SGLocation.setCityCode(getAct(), location.getCityCode());
				SGLocation.setCity(getAct(), location.getCity());
				SGLocation.setAddr(getAct(), location.getAddress());
				SGLocation.setLngAndLat(getAct(), location.getLongitude(), location.getLatitude());
				// 关闭定位
				sgloc.stop();

				// 解析坐标得到地址
				LatLonPoint latLonPoint = new LatLonPoint(location.getLatitude(), location.getLongitude());
				RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
				geocoderSearch.getFromLocationAsyn(query);
			}
		}
	}

	private class OnGeocodeSearchListenerImpl implements GeocodeSearch.OnGeocodeSearchListener {

		@Override
		public void onGeocodeSearched(GeocodeResult result, int rCode) {}

		@Override
		public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
			// 关闭定位对话框
			if (ActHome.this != null && !ActHome.this.isFinishing()) {
				// The dialog is closed only if the activity is not finishing. initObj then runs
				// whatever rCode says, so the home pages appear even when geocoding fails.
				mSGlocation.closeDialog();
			}
			// 初始化首页
			initObj();
			// 缓存地址和街区
			if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {
				// The formatted address overwrites the raw address cached in onResult, but only
				// when it is present.
				SGLocation.setAddr(getAct(), result.getRegeocodeAddress().getFormatAddress());
				SGLocation.setNeighborhood(getAct(), result.getRegeocodeAddress().getNeighborhood());
			}

		}

	}

	@Override
	public void onBackPressed() {
		long currentTime = System.currentTimeMillis();
		// For example, a press at time t shows the hint and sets touchTime=t. A press at t+1500 is
		// under 2000, so the app exits; a press at t+2500 shows the hint again.
		if ((currentTime - touchTime) >= waitTime) {
			toast("再按一次返回键退出");
			touchTime = currentTime;
		} else {
			SGApplication.getInstance().exit();
		}
	}

}
