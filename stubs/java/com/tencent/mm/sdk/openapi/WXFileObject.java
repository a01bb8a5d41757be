// Stand-in for the WeChat SDK's WXFileObject media object.
package com.tencent.mm.sdk.openapi;

public class WXFileObject implements WXMediaMessage.IMediaObject {
	public String filePath;
}
