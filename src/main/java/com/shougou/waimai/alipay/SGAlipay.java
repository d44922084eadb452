package com.shougou.waimai.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;

/**
 * Pays an order (or a wallet recharge) through Alipay. The SDK call blocks, so it runs on its own
 * thread; the answer comes back to the listener on the main thread.
 */
public class SGAlipay {

	private Activity activity;
	private OnPayListener onPayListener;
	private String orderNo;
	private Object tag;
	private Handler handler = new Handler(Looper.getMainLooper());

	public SGAlipay(Activity activity) {
		this.activity = activity;
	}

	/** mode: 1 for a wallet recharge; the payment is made the same way. */
	public SGAlipay(Activity activity, int mode) {
		this(activity);
	}

	public void setOnPayListener(OnPayListener onPayListener) {
		this.onPayListener = onPayListener;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	/** Given back to the listener, e.g. the order id. */
	public void setTag(Object tag) {
		this.tag = tag;
	}

	public void pay(String subject, String body, String price) {
		final String orderInfo = "out_trade_no=\"" + orderNo + "\"&subject=\"" + subject + "\"&body=\"" + body
				+ "\"&total_fee=\"" + price + "\"";
		new Thread() {
			@Override
			public void run() {
				String result = new PayTask(activity).pay(orderInfo);
				final String status = getResultStatus(result);
				handler.post(new Runnable() {
					@Override
					public void run() {
						int code = Integer.parseInt(status);
						if ("9000".equals(status)) {
							onPayListener.onSuccess(tag, code, "支付成功");
						} else if ("6001".equals(status)) {
							onPayListener.onFailure(tag, code, "支付取消");
						} else {
							onPayListener.onFailure(tag, code, "支付失败");
						}
					}
				});
			}
		}.start();
	}

	/** "resultStatus={9000};memo={};result={...}" gives "9000". */
	private static String getResultStatus(String result) {
		String key = "resultStatus={";
		int start = result.indexOf(key) + key.length();
		return result.substring(start, result.indexOf("}", start));
	}

	public interface OnPayListener {
		void onSuccess(Object tag, int code, String msg);

		void onFailure(Object tag, int code, String msg);
	}
}
