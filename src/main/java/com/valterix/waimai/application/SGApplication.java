/*
 * Holds the signed-in user's profile, balances and location as public fields, plus the running
 * application instance and a list of opened activities. onCreate stores itself in the static
 * field, sets up the Baidu map SDK and then configures the shared image loader. The image loader
 * must be set up before any image request is made. logout resets most profile fields. addAct
 * records activities so that exit can finish every one of them before ending the process.
 */
package com.valterix.waimai.application;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.valterix.waimai.util.Const;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * app全局变量
 */

public class SGApplication extends Application {

	/**
	 * Filled by addAct; exit walks this list and finishes each entry.
	 */
	public static List<Activity> activitys = new ArrayList<Activity>();
	public static SGApplication application;

	public String id = "";
	public String name = "";
	public String thumb = "";
	/**
	 * Counts and money are kept as strings; logout puts "0" back into these fields.
	 */
	public String point = "0";
	public String xlf_money = "0";
	public String sex = "男";
	public String truename = "";
	public String phone = "";
	public String addr = "";
	public String app_phone = "";
	public String email = "";
	public String integral = "";
	/**
	 * Stay 0 until assigned elsewhere; logout sets them back to 0.
	 */
	public double lat = 0;
	public double lng = 0;
	public String myLocationNow = ""; // 当前所在位置
	public String hongbao = "0";
	public String request_code = "";
	public int rechargeNum = 0;
	public int consumtionNum = 0;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance answers the running application, not a bare object of its own.
		application = this;
		// The map SDK is set up with the application context before the image loader is
		// configured.
		SDKInitializer.initialize(this);
		/**
		 * 缓存的创建一定要在第一次请求前
		 */
		initImageLoader();
	}

	/**
	 * 初始化ImageLoader对象，用来做图片缓存
	 */
	public void initImageLoader() {

		// Only logs the library's default cache folder; the loader below uses the folder from the
		// next line instead.
		Log.d("tag", StorageUtils.getCacheDirectory(this).getAbsolutePath()); // 缓存实际路径
		File cacheDir = StorageUtils.getOwnCacheDirectory(this,Const.SHOUGOU_DIRECTORY_CACHE);
		Log.d("tag", cacheDir.getAbsolutePath());
		// Three download threads run at priority NORM_PRIORITY - 2 (5 - 2 = 3) and take requests
		// first in, first out. Memory keeps one decoded size per image. The disk cap is 50 MB
		// (52,428,800 bytes) and 100 files, with MD5 file names. Downloads use a 5 s connect
		// timeout and a 30 s read timeout.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				// 磁盘缓存最大为50MB
				.diskCacheSize(50 * 1024 * 1024)
				// 缓存文件的命名，用MD5生成
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				// 磁盘缓存的文件数量
				.diskCacheFileCount(100)
				// 缓存文件位置
				.diskCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				// 连接超时，读取超时
				.imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000))
				.build();

		// ImageLoader is a process-wide singleton, so this init call covers every screen.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * 用户退出清空用户信息
	 **/
	public void logout() {
		// Leaves app_phone, request_code, rechargeNum and consumtionNum as they were.
		id = "";
		name = "";
		thumb = "";
		point = "0";
		xlf_money = "0";
		sex = "";
		truename = "";
		phone = "";
		addr = "";
		email = "";
		integral = "";
		lat = 0;
		lng = 0;
		myLocationNow = "";
		hongbao = "0";
	}

	/**
	 * Returns the instance stored by onCreate. If none is stored yet, it constructs a new object
	 * and keeps that one.
	 */
	public static SGApplication getInstance() {
		if (application == null) {
			application = new SGApplication();
		}
		return application;
	}

	public void addAct(Activity act) {
		activitys.add(act);
	}

	public void exit() {
		// Every recorded activity is finished first; then the whole process ends with status 0.
		for (Activity activity : activitys) {
			activity.finish();
		}
		System.exit(0);
	}

}
