package com.shougou.kuaican.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.valterix.waimai.act.ActOrderAfter;

/**
 * Started by WeChat with the payment's answer. On success it opens the paid order (order payments
 * only); on failure it shows a toast. Then it closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	/** Set by the last WeChat answer; the pay screens read and clear it in onResume. */
	public static boolean isSuccess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IWXAPI api = WXAPIFactory.createWXAPI(this, WXPay.APP_ID);
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onResp(BaseResp resp) {
		isSuccess = resp.errCode == BaseResp.ErrCode.ERR_OK;
		if (isSuccess) {
			String orderId = ((PayResp) resp).extData;
			if (!TextUtils.isEmpty(orderId)) {
				Intent intent = new Intent(this, ActOrderAfter.class);
				intent.putExtra("id", orderId);
				startActivity(intent);
			}
		} else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
			Toast.makeText(this, "支付取消", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
		}
		finish();
	}
}
