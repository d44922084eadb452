// Stand-in for the WeChat SDK: a payment request. extData comes back unchanged in the PayResp.
package com.tencent.mm.sdk.modelpay;

public class PayReq {

	public String appId;
	public String packageValue;
	public String extData;
}
