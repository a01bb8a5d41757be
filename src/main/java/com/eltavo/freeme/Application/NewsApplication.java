/*
 * Builds the app-wide helpers once when the process starts and publishes them through public
 * static fields, so any class can reach the location, map search, image loading, auto-loading and
 * config objects without passing them around. The fields stay null until onCreate has run, and
 * each helper is handed this Application as its context; a crash handler is installed last.
 */
package com.eltavo.freeme.Application;

import android.app.Application;
import android.content.Context;

import com.baidu.location.e;
import com.eltavo.freeme.AutoLoadDataManager;
import com.eltavo.freeme.ImageLoader;
import com.eltavo.freeme.LocationManager;
import com.eltavo.freeme.MapSearcher;
import com.eltavo.freeme.common.AppInfo;
import com.eltavo.freeme.common.CrashHandler;

import java.util.HashMap;

public class NewsApplication extends Application{

	public static AutoLoadDataManager autoLoadDataManager;
	public static ImageLoader imageLoader;
	public static e locationClient;
	public static Context appContext;
	public static HashMap<String, String> configMap;
	public static LocationManager locationManager;
	public static MapSearcher mapSearcher;
	
	@Override
	public void onCreate() {
		super.onCreate();
		locationClient = new e(this);
		appContext = getApplicationContext();
		configMap = AppInfo.readConfig(
				getApplicationContext(), getPackageName());
		locationManager = new LocationManager(this);
		mapSearcher = new MapSearcher(this);
		imageLoader = new ImageLoader(this);
		autoLoadDataManager = new AutoLoadDataManager(this);
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
	}

}
