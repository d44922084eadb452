// Stand-in for the WeChat SDK: receives the answers that IWXAPI.handleIntent reads.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
	void onResp(BaseResp resp);
}
