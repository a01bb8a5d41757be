// Stand-in for the Baidu location SDK's client (a device service, not rebuilt). A request answers
// every registered listener on its own thread with a network fix (type 161) made from the JVM
// settings baidu.location.lat, .lng, .address, .country, .province and .city, or with no fix (type 62)
// when lat, lng or city are not given.
package com.baidu.location;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class e {
	private final List<c> listeners = new ArrayList<c>();
	private i option;
	private boolean started;

	public e(Context context) {
	}

	/** Registers a listener. */
	public synchronized void b(c listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	/** Unregisters a listener. */
	public synchronized void c(c listener) {
		listeners.remove(listener);
	}

	public void a(i option) {
		this.option = option;
	}

	/** Whether the client is started. */
	public boolean c() {
		return started;
	}

	/** Starts the client. */
	public void d() {
		started = true;
	}

	/** Stops the client. */
	public void e() {
		started = false;
	}

	/** Requests a location; 0 when the request was accepted, 1 when the client is not started. */
	public int b() {
		if (!started) return 1;
		final List<c> targets;
		synchronized (this) {
			targets = new ArrayList<c>(listeners);
		}
		new Thread() {
			@Override
			public void run() {
				BDLocation location = currentFix();
				for (c listener : targets) {
					listener.a(location);
				}
			}
		}.start();
		return 0;
	}

	static BDLocation currentFix() {
		BDLocation location = new BDLocation();
		location.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		String lat = System.getProperty("baidu.location.lat");
		String lng = System.getProperty("baidu.location.lng");
		String city = System.getProperty("baidu.location.city");
		if (lat == null || lng == null || city == null) {
			return location;
		}
		location.locType = BDLocation.TypeNetWorkLocation;
		location.latitude = Double.parseDouble(lat);
		location.longitude = Double.parseDouble(lng);
		location.radius = 100f;
		location.country = System.getProperty("baidu.location.country", "");
		location.province = System.getProperty("baidu.location.province", "");
		location.city = city;
		location.address = System.getProperty("baidu.location.address", location.province + city);
		return location;
	}
}
