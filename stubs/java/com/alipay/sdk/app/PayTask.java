// Stand-in for the Alipay SDK (billing): every payment answers not paid (resultStatus 6001, the
// user cancelled) unless a test has set testPaid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	/** Set only by tests: true makes payments answer paid (resultStatus 9000). Main code never sets it. */
	public static boolean testPaid = false;

	public PayTask(Activity activity) {
	}

	/** Blocks like the real call would; the answer reads "resultStatus={..};memo={..};result={..}". */
	public String pay(String orderInfo) {
		if (testPaid) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
