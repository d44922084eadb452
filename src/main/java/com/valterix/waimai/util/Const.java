package com.valterix.waimai.util;

import android.os.Environment;

/**
 * Addresses and directories used across the app.
 */
public class Const {

	// Port of the backend; tests set backend.port before this class loads.
	private static final String PORT = System.getProperty("backend.port", "8088");

	/** Server root, ending in "/": put before image paths and other server pages. */
	public static final String URL_SEPARATOR = "http://127.0.0.1:" + PORT + "/";

	/** API address; callers append "&c=...&f=...". */
	public static final String URL_SUFFIX_INDEX = URL_SEPARATOR + "index.php?m=Api";

	/** Image cache directory, relative to external storage (StorageUtils.getOwnCacheDirectory). */
	public static final String SHOUGOU_DIRECTORY_CACHE = "shougou/cache";

	/** Directory for cropped pictures: an absolute path ending in "/". */
	public static final String SHOUGOU_DIRECTORY_CROP = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/shougou/crop/";
}
