// Stand-in for the WeChat SDK (billing): in place of the WeChat app, every payment answers not paid
// (errCode -2, the user cancelled) unless a test has set testPaid. The answer starts
// <package>.wxapi.WXPayEntryActivity, posted on the main looper, as the WeChat app would.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

	/** Set only by tests: true makes payments answer paid (errCode 0). Main code never sets it. */
	public static boolean testPaid = false;

	private static final String EXTRA_ERR_CODE = "wxapi_errcode";
	private static final String EXTRA_EXT_DATA = "wxapi_extdata";

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {

			@Override
			public boolean sendReq(PayReq req) {
				final Intent answer = new Intent();
				answer.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
				answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				answer.putExtra(EXTRA_ERR_CODE, testPaid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL);
				answer.putExtra(EXTRA_EXT_DATA, req.extData);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						context.startActivity(answer);
					}
				});
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				PayResp resp = new PayResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
				resp.extData = intent.getStringExtra(EXTRA_EXT_DATA);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
