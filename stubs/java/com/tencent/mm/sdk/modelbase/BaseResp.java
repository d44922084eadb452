// Stand-in for the WeChat SDK: the answer the WeChat app sends back.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {

	public int errCode;

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_COMM = -1;
		int ERR_USER_CANCEL = -2;
	}
}
