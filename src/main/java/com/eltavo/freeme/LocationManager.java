/*
 * Runs one location request at a time and turns its outcome into a TITLE_ACTION_CHANGE_ADDRESS
 * broadcast. startLocation sets up the shared client from NewsApplication only when no request is
 * pending. Then it either starts a request thread or, when the needed network is neither
 * connecting nor connected, broadcasts at once and clears the client. LocationListener gets the
 * result, clears locationClient so a later startLocation can run again, and broadcasts. It
 * attaches the saved address only for a network-type result. A manual start also schedules the
 * next location alarm, whatever the network state.
 */
package com.eltavo.freeme;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.c;
import com.baidu.location.e;
import com.baidu.location.i;
import com.eltavo.freeme.Application.NewsApplication;
import com.eltavo.freeme.common.AlarmScheduler;
import com.eltavo.freeme.common.NewsAppUtils;

public final class LocationManager {
	private static String tag = "Location";
	private static final Object lock = new Object();
	private Context context;
	private e locationClient;
	/**
	 * Overwritten on every call, even when a pending request makes the rest of the call do
	 * nothing.
	 */
	private boolean manual = false;
	private LocationListener listener = new LocationListener();
	private Thread locationThread = null;

	private ConnectivityManager connectivityManager;

	public LocationManager(Context context) {
		this.context = context;
		connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	public final void startLocation(boolean manual) {
		Log.e(tag, "StartLocation");
		this.manual = manual;
		// A device without a mobile radio has no mobile network info.
		NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State state = mobileInfo == null ? null : mobileInfo.getState();
		// The Wi-Fi and mobile states decide below whether a request starts.
		NetworkInfo.State wifiState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

		// Null means no request is pending. notifyAddressChanged and the listener set it back to
		// null, so a call made while a request is pending only stores manual.
		if (null == locationClient) {
			locationClient = NewsApplication.locationClient;
			locationClient.b(listener);
			i option = new i();
			option.a("bd09ll");
			option.a();
			option.c("LocationDemo");
			option.b("all");
			locationClient.a(option);

			// Created here, but started only by one of the network checks below.
			locationThread = new Thread() {
				@Override
				public void run() {
					if (locationClient != null && locationClient.c()) {
						locationClient.b();
					} else {
						locationClient.d();
						locationClient.b();
					}
				}
			};

			// With the Wi-Fi-only setting, a manual start needs Wi-Fi to be connecting or
			// connected; otherwise either mobile or Wi-Fi is enough. Automatic starts ignore the
			// setting.
			boolean onlyWifi = NewsAppUtils.isOnlyWifiLocation(context);
			if (manual) {
				if (onlyWifi) {
					if (wifiState == NetworkInfo.State.CONNECTING || wifiState == NetworkInfo.State.CONNECTED) {
						locationThread.start();
					} else {
						notifyAddressChanged();
					}
				} else {
					if (state == NetworkInfo.State.CONNECTING || state == NetworkInfo.State.CONNECTED
							||wifiState == NetworkInfo.State.CONNECTING || wifiState == NetworkInfo.State.CONNECTED) {
						locationThread.start();
					} else{
						notifyAddressChanged();
					}
				}
				// The next alarm is scheduled on every manual start, including starts that found
				// no network.
				long startTime = NewsAppUtils.getStartLocationTime(context);
				AlarmScheduler.scheduleLocationAlarm(context, startTime);
			} else {
				if (state == NetworkInfo.State.CONNECTING || state == NetworkInfo.State.CONNECTED
						||wifiState == NetworkInfo.State.CONNECTING || wifiState == NetworkInfo.State.CONNECTED) {
					locationThread.start();
				} else{
					notifyAddressChanged();
				}
			}
		}
	}

	/**
	 * Broadcasts the change action with no address extra, then detaches the listener and drops the
	 * client.
	 */
	private void notifyAddressChanged() {
		Intent locationAddressIntent =
				new Intent("com.eltavo.freeme.title.TITLE_ACTION_CHANGE_ADDRESS");
		context.sendBroadcast(locationAddressIntent);
		// The listener was registered even when no request started, so it is removed either way.
		if (locationClient != null) {
			if (listener != null) {
				locationClient.c(listener);
			}
			if (locationClient.c()) {
				locationClient.e();
			}
		}
		// Set to null in every case, so the next startLocation sets up the client again.
		locationClient = null;
	}

	public final class LocationListener implements c {

        @Override
		public void a(BDLocation location) {
			Log.e(tag, "onReceiveLocation");
			// Runs before the result is looked at, so each result ends the pending request and
			// lets the next startLocation proceed.
			if (locationClient != null) {
				locationClient.e();
				if (listener != null) {
					locationClient.c(listener);
				}
				locationClient = null;
			}
			// These details are only written to the log.
			if (location != null) {
			    StringBuffer sb;
			    sb = new StringBuffer(256);
			    sb.append("time : ");
			    sb.append(location.a());
			    sb.append("\nerror code : ");
			    sb.append(location.f());
			    sb.append("\nlatitude : ");
			    sb.append(location.b());
			    sb.append("\nlontitude : ");
			    sb.append(location.c());
			    sb.append("\nradius : ");
			    sb.append(location.e());
			    if (location.f() == BDLocation.TypeGpsLocation){
			        sb.append("\nspeed : ");
			        sb.append(location.d());
			        sb.append("\nsatellite : ");
			        sb.append(location.g());
			    } else if (location.f() == BDLocation.TypeNetWorkLocation){
			        sb.append("\naddr : ");
			        sb.append(location.j());
			    }
			    Log.e(tag, "sb.toString()==" + sb.toString());
			}
		    // Every path below sends the change action. Only a network-type result whose j() is
		    // non-null also saves the location and attaches the address read back through
		    // NewsAppUtils.
		    if (location == null) {
		    	Intent locationAddressIntent =
						new Intent("com.eltavo.freeme.title.TITLE_ACTION_CHANGE_ADDRESS");
				context.sendBroadcast(locationAddressIntent);
				Log.e(tag, "onReceiveLocation 1111");
				return;
			}
			if (location.f() == BDLocation.TypeNetWorkLocation) {
				if (location.j() == null) {
					Intent locationAddressIntent =
							new Intent("com.eltavo.freeme.title.TITLE_ACTION_CHANGE_ADDRESS");
					context.sendBroadcast(locationAddressIntent);
					Log.e(tag, "onReceiveLocation 2222");
					return;
				}
				NewsAppUtils.saveLocation(context, location);
				Intent locationAddressIntent =
						new Intent("com.eltavo.freeme.title.TITLE_ACTION_CHANGE_ADDRESS");
				String address = NewsAppUtils.getLocationAddress(context);
				// The extra key is the same string as the action.
				locationAddressIntent.putExtra("com.eltavo.freeme.title.TITLE_ACTION_CHANGE_ADDRESS", address);
				context.sendBroadcast(locationAddressIntent);

				String country = location.k();
				String province = location.l();
				String city = location.m();
				// Joined only for the log and not stored.
				String addresses = country + province + city;
				Log.e(tag, addresses);
			} else {
				Intent locationAddressIntent =
						new Intent("com.eltavo.freeme.title.TITLE_ACTION_CHANGE_ADDRESS");
				context.sendBroadcast(locationAddressIntent);
				Log.e(tag, "onReceiveLocation 3333");
			}
		}

		@Override
		public void b(BDLocation poiLocation) {
			if (poiLocation == null) {
				return;
			}
		    StringBuffer sb;
		    sb = new StringBuffer(256);
		    sb.append("Poi time : ");
		    sb.append(poiLocation.a());
		    sb.append("\nerror code : ");
		    sb.append(poiLocation.f());
		    sb.append("\nlatitude : ");
		    sb.append(poiLocation.b());
		    sb.append("\nlontitude : ");
		    sb.append(poiLocation.c());
		    sb.append("\nradius : ");
		    sb.append(poiLocation.e());
		    if (poiLocation.f() == BDLocation.TypeNetWorkLocation){
		        sb.append("\naddr : ");
		        sb.append(poiLocation.j());
		    }
		    if (poiLocation.h()){
		        sb.append("\nPoi:");
		        sb.append(poiLocation.i());
		    } else {
		        sb.append("noPoi information");
		    }
		}
	}
}
