package com.shougou.kuaican.wxapi;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;

import android.app.Activity;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Pays an order (or a wallet recharge) through WeChat. WeChat answers by starting
 * WXPayEntryActivity, which opens the paid order for order payments.
 */
public class WXPay {

	/** App id registered with WeChat (a placeholder here). */
	static final String APP_ID = "wx0000000000000000";

	/** Server id of the order being paid; the order screens set it before startPay. */
	public static String order_id;

	private Activity activity;
	/** 1: wallet recharge, no order to open afterwards. */
	private int mode;
	private String cont;
	private String orderNumber;
	private String totalMoney;

	public WXPay(Activity activity) {
		this(activity, 0);
	}

	public WXPay(Activity activity, int mode) {
		this.activity = activity;
		this.mode = mode;
	}

	public void setCont(String cont) {
		this.cont = cont;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	/** In yuan, e.g. "12.50". */
	public void setTotalMoney(String totalMoney) {
		this.totalMoney = totalMoney;
	}

	public void startPay() {
		IWXAPI api = WXAPIFactory.createWXAPI(activity, APP_ID);
		PayReq req = new PayReq();
		req.appId = APP_ID;
		// WeChat counts the fee in fen
		String fee = new BigDecimal(totalMoney).movePointRight(2).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString();
		try {
			req.packageValue = "body=" + URLEncoder.encode(cont, "UTF-8") + "&out_trade_no=" + orderNumber + "&total_fee=" + fee;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// comes back in the answer: the order that WXPayEntryActivity opens
		req.extData = mode == 1 ? null : order_id;
		api.sendReq(req);
	}
}
