// Stand-in for the Baidu location SDK's result (a device service, not rebuilt): holds one fix
// with the members LocationManager and NewsAppUtils.saveLocation read.
package com.baidu.location;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;
	/** No fix could be made. */
	public static final int TypeCriteriaException = 62;

	String time;
	double latitude;
	double longitude;
	float radius;
	int locType = TypeCriteriaException;
	String address;
	String country;
	String province;
	String city;

	/** Time of the fix. */
	public String a() { return time; }
	public double b() { return latitude; }
	public double c() { return longitude; }
	/** Speed, known for GPS fixes only. */
	public float d() { return 0f; }
	public float e() { return radius; }
	public int f() { return locType; }
	/** Satellites, known for GPS fixes only. */
	public int g() { return 0; }
	public boolean h() { return false; }
	public String i() { return null; }
	public String j() { return address; }
	public String k() { return country; }
	public String l() { return province; }
	public String m() { return city; }
}
