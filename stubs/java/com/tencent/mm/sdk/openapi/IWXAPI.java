// Stand-in for the WeChat SDK's API interface (a share and sign-in service, not rebuilt): the
// members WeChatShare and WXEntryActivity call.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(SendMessageToWX.Req req);

	/** Hands the handler the response that WeChat sent back in the intent. */
	boolean a(Intent intent, e handler);
}
