// Stand-in for the WeChat SDK's event handler interface, as WXEntryActivity implements it.
package com.tencent.mm.sdk.openapi;

public interface e {
	void a(b resp);
}
