/*
 * Stand-in for the Baidu map SDK's SDKInitializer: initializing does nothing.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
