/*
 * Stand-in for the Tencent XG push SDK's XGIOperateCallback: the answer to a registration.
 */
package com.tencent.android.tpush;

public interface XGIOperateCallback {

	/** data is the device token. */
	public void onSuccess(Object data, int flag);

	public void onFail(Object data, int errCode, String msg);
}
