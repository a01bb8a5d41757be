// Stand-in for the WeChat SDK's send-message request.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
	public static class Req {
		public String transaction;
		/** 0 chat, 1 timeline. */
		public int scene;
		public WXMediaMessage message;
	}
}
