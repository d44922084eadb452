// Stand-in for the WeChat SDK: the answer to a PayReq, with the request's extData.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

	public String extData;
}
