/*
 * Stand-in for the Tencent XG push SDK's XGPushClickedResult: a notification was opened
 * (action type 0) or cleared (2).
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {

	private final long actionType;
	private final String customContent;

	public XGPushClickedResult(long actionType, String customContent) {
		this.actionType = actionType;
		this.customContent = customContent;
	}

	public long getActionType() {
		return actionType;
	}

	public String getCustomContent() {
		return customContent;
	}
}
