// Stand-in for the Baidu location SDK's request options; the stand-in client only keeps them.
package com.baidu.location;

public class i {
	String coorType;
	String addrType;
	String prodName;
	boolean openGps;

	public void a(String coorType) { this.coorType = coorType; }
	public void a() { this.openGps = true; }
	public void b(String addrType) { this.addrType = addrType; }
	public void c(String prodName) { this.prodName = prodName; }
}
