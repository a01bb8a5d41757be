// Stand-in for the WeChat SDK's response: a is the error code (0 success, -2 cancelled, -4 denied).
package com.tencent.mm.sdk.openapi;

public class b {
	public int a;
}
