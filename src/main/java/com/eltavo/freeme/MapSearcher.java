/*
 * Searches for a place near the user's last known position, opening the installed map app when a
 * new enough one is present and the map web search in a browser otherwise. search reads region and
 * coordinates from NewsAppUtils and builds both the app intent and the web URI. It then either
 * starts the browser at once or shows a waiting toast and launches the app from a short-lived
 * thread after half a second. A failure to start the app falls back to the web search, and nothing
 * is returned to the caller.
 */
package com.eltavo.freeme;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.eltavo.freeme.common.NewsAppUtils;

import java.net.URISyntaxException;
import java.util.List;

public final class MapSearcher {
	
	private final String tag = "Search";
	private Context context;
	/**
	 * Shared by calls to search and reset at the start of each one; the launch thread uses its own
	 * copy.
	 */
	private Intent intent;
	
	public MapSearcher(Context context) {
		this.context = context;
	}
	
	public final void search(String content) {
		String region = NewsAppUtils.getLocationRegion(context);
		String lat = NewsAppUtils.getLocationLat(context);
		String lng = NewsAppUtils.getLocationLng(context);
		boolean hasMapApp = false;
		intent = null;
		if (content == null) {
			content = "";
		}
		// The word goes into URLs, so spaces, '&', '#' and other characters are escaped.
		content = Uri.encode(content);
		// The map web search, used when the map app is missing, too old or cannot be started.
		final Uri webUri = Uri.parse("http://api.map.baidu.com/place/search?query="+content+"&location="+lat+","+lng+"&radius=1000&region="+region+"&output=html&src=tyd|freeme");
		try {
			intent = null;
			List<PackageInfo> apps = context.getPackageManager()
					.getInstalledPackages(0);
			// Scans every installed package for the map app's package name; the version check
			// below decides whether the app is used.
			for (int i = 0; i < apps.size(); i++) {
				PackageInfo pi = apps.get(i);
				if (pi.packageName.equals("com.baidu.BaiduMap")) {
					String versionName = "";
					try {
						versionName = context
								.getPackageManager()
								.getPackageInfo("com.baidu.BaiduMap", 0).versionName;
						// Baidu Map versions below 5 are not used; the major version is the number
						// before the first dot, so 10 is newer than 5.
						if (Integer.parseInt(versionName.split("\\.")[0]) < 5) {
							// Leaves intent null and hasMapApp false, so the web search is used;
							// version 4.2.1, for example, ends here.
							break;
						}
					} catch (Exception e) {
						// A version that cannot be read or parsed still uses the app.
						e.printStackTrace();
					}
					// parseUri reads the #Intent fragment, so the resulting intent targets the map
					// app package with the bdapp scheme; a malformed string ends in the
					// URISyntaxException catch with nothing launched.
					intent = Intent
							.parseUri(
									"bdapp://map/place/search?coord_type=bd09ll&" +
									"zoom=&query="+ content +"&region="+region+"&location="+lat+","+lng+"&radius=5000&bounds=" +
									"#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end",
									Intent.URI_INTENT_SCHEME);
					hasMapApp = true;
					break;
				} 
			}
			
			if (!hasMapApp) {
				intent = new Intent();
				intent.setData(webUri);
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				
			}
			else {
				
				// The toast covers the half-second delay before the app appears.
				View v = LayoutInflater.from(context).inflate(
						R.layout.layout_waiting_toast, null);
				Toast toast = new Toast(context);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(v);
				toast.show();
				
				// Kept for the thread, so a search started meanwhile cannot replace it.
				final Intent mapIntent = intent;
				new Thread() {
					@Override
					public void run() {
						try {
							sleep(500);
						} catch (Exception e) {
							// the map is still launched in finally
							return;
						} finally {
							mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								context.startActivity(mapIntent);
							} catch (ActivityNotFoundException e) {
								// 地图应用无法启动时，改用网页搜索
								Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
								webIntent.addCategory(Intent.CATEGORY_BROWSABLE);
								webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								try {
									context.startActivity(webIntent);
								} catch (ActivityNotFoundException noBrowser) {
									noBrowser.printStackTrace();
								}
							}
						}
					}
				}.start();
				
			}
			Log.i(tag, "hasMapApp :" + hasMapApp + "--------------");
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ActivityNotFoundException e) {
			intent.setData(webUri);
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			// Only the web search starts on this thread, so this is the same search again, and
			// with no browser it fails again.
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException noBrowser) {
				noBrowser.printStackTrace();
			}
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
