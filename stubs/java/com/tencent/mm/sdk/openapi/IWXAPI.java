// Stand-in for the WeChat SDK: the app's handle on WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {

	/** Hands the payment to WeChat, which answers by starting the app's wxapi.WXPayEntryActivity. */
	boolean sendReq(PayReq req);

	/** Reads WeChat's answer from the intent that started the entry activity and gives it to handler. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
