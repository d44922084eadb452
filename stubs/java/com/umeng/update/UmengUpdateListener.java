/*
 * Stand-in for the Umeng update SDK's UmengUpdateListener: the result of an update check.
 */
package com.umeng.update;

public interface UmengUpdateListener {

	public void onUpdateReturned(int updateStatus, UpdateResponse updateResponse);
}
