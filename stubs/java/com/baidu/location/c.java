// Stand-in for the Baidu location SDK's listener interface, as LocationManager implements it.
package com.baidu.location;

public interface c {
	/** A location result. */
	void a(BDLocation location);

	/** A point-of-interest result. */
	void b(BDLocation poiLocation);
}
