/*
 * Downloads the app's configuration lists and news in one background pass. Three start methods run
 * that pass and differ only in what follows it: nothing, starting location and scheduling the next
 * auto-load alarm, or checking for a self-update. All three share loadThread, so a new pass starts
 * only when no earlier pass is still alive. Each list loader sends its locally stored version as
 * cver, and on a result of 0 it stores the returned sver and replaces the local data. The four
 * list loaders catch and print their own exceptions, so a failure in one does not stop the next.
 */
package com.eltavo.freeme;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.eltavo.freeme.Application.NewsApplication;
import com.eltavo.freeme.common.AlarmScheduler;
import com.eltavo.freeme.common.HttpUtil;
import com.eltavo.freeme.common.NetworkUtil;
import com.eltavo.freeme.common.NewsAppUtils;
import com.eltavo.freeme.common.ProviderContract;
import com.eltavo.freeme.stamp.StampDao;
import com.eltavo.freeme.news.cache.NewsCache;
import com.eltavo.freeme.nearby.NearbyDao;
import com.eltavo.freeme.information.news.NewsDatabase;
import com.eltavo.freeme.sync.JsonDataImporter;
import com.eltavo.freeme.updateself.UpdateManager;
import com.eltavo.freeme.updateself.UpdateSelfReceiver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AutoLoadDataManager {
	private Context context;
	private String tag = "AutoLoadDatas";
	private Thread loadThread;
	/**
	 * Result bits of the last pass, as set by SelfServiceLoader and TencentNewsLoader: 1 news
	 * saved, 2 nothing new, 4 empty response while the network type is -1, 8 any other failure.
	 */
	private int newsFlags = 0;
	private int otherFlags = 0;
	
	public AutoLoadDataManager(Context context) {
		this.context = context;
	}
	
	public final void startLoadAll() {
		// A call made while a pass is still running does nothing at all.
		if (loadThread == null || !loadThread.isAlive()) {
			loadThread = new Thread() {
				@Override
				public void run() {
					// Reset at the start of each pass because loadSelfServices ORs into newsFlags,
					// and bits left from an earlier pass would otherwise trigger the cleanup
					// again.
					newsFlags = 0;
					otherFlags = 0;
					int netType = NetworkUtil.getNetworkType(context);
					// A network type of -1 skips the pass. loadInfAddresses runs before
					// loadSelfServices, so the addresses written by StampDao.syncStamps are in
					// place when TencentNewsLoader reads StampDao.getActiveStamps.
					if (netType != -1) {
						//加载分类
						loadCategories();
						//加载源
						loadSources();
						//加载资讯服务地址
						loadInfAddresses();
						//加载雷达搜索信息
						loadRadarList();
						//加载自服务资讯及其它资讯
						loadSelfServices();
					}
				}
			};
			loadThread.start();
		}
	}
	/**
	 * 加载全部数据后开始定位，并设置下次自动加载的闹钟
	 */
	public final void startLoadAllNotify() {
		if (loadThread == null || !loadThread.isAlive()) {
			loadThread = new Thread() {
				@Override
				public void run() {
					newsFlags = 0;
					otherFlags = 0;
					int netType = NetworkUtil.getNetworkType(context);
					if (netType != -1) {
						//加载分类
						loadCategories();
						//加载源
						loadSources();
						//加载资讯服务地址
						loadInfAddresses();
						//加载雷达搜索信息
						loadRadarList();
						//加载自服务资讯及其它资讯
						loadSelfServices();

						// Location and the next alarm start only when the network check passed, so
						// a pass with no network schedules no further alarm.
						NewsApplication.locationManager.startLocation(true);
						long startTime = NewsAppUtils.getAutoLoadDataTime(context);
						AlarmScheduler.scheduleLoadDataAlarm(context, startTime);
					}
				}
			};
			loadThread.start();
		}
	}

	public final void startLoadAllUpdateSelf() {
		if (loadThread == null || !loadThread.isAlive()) {
			loadThread = new Thread() {
				@Override
				public void run() {
					newsFlags = 0;
					otherFlags = 0;
					int netType = NetworkUtil.getNetworkType(context);
					if (netType != -1) {
						//加载分类
						loadCategories();
						//加载源
						loadSources();
						//加载资讯服务地址
						loadInfAddresses();
						//加载雷达搜索信息
						loadRadarList();
						//加载自服务资讯及其它资讯
						loadSelfServices();

						// The update check runs only after the data pass, and only when the
						// network check passed.
						UpdateSelfReceiver.checkForUpdate(context);
						UpdateManager.notified = false;
					}
				}
			};
			loadThread.start();
		}

	}

	/**
	 * Fetches self-service news for each checked category, then news from the other sources, and
	 * cleans up only when either of them saved something.
	 */
	public final void loadSelfServices() {
		ArrayList<Integer> checkedIds = NewsCache.getCheckedHiddenIds(context);
		SelfServiceLoader selfServiceLoader = new SelfServiceLoader(context);
		int categoryId = -1;
		long stamp = 0;
		
		for (int i = 0; i < checkedIds.size(); i++) {
			categoryId = checkedIds.get(i);
			stamp = NewsDatabase.getLatestStamp(context, categoryId);
			// A latest stamp of 0 means the category has no stored news, so the request uses act 0
			// from the current time; otherwise act 1 asks from the latest stored stamp.
			if (stamp == 0) {
				newsFlags |= selfServiceLoader.loadServiceNews(0, NewsAppUtils.currentTimeSeconds(), categoryId, NewsAppUtils.collectionUrl);
			}else {
				newsFlags |= selfServiceLoader.loadServiceNews(1, stamp, categoryId, NewsAppUtils.collectionUrl);
			}
		}
		//加载腾讯资讯
		TencentNewsLoader newsLoader = new TencentNewsLoader(context);
		// Mode 0 with the current time keeps fixed-address sources past their age check, because
		// now minus stamp is about 0, not over 300 seconds. The self-service flags are passed on
		// to that check.
		otherFlags = newsLoader.loadOtherNews(newsFlags, 0, NewsAppUtils.currentTimeSeconds());
		int flags = newsFlags | otherFlags;
		// Example: newsFlags 2 and otherFlags 1 give 3. Bit 1 is set, so items older than two days
		// are deleted and the cache is synced again.
		if ((flags & 1) == 1) {
			//删除过期的资讯
			NewsDatabase.deleteNewsOlderThan(context, NewsAppUtils.timeSecondsTwoDaysAgo());
			//同步最新的新闻
			NewsCache.syncNewsInBackground(context);
		}
	}
	
	/**
	 * 同步分类
	 */
	public final void loadCategories() {
		try {
			int ver = 0;
			ver = NewsCache.getTypesVersion(context);
			String url = NewsAppUtils.categoryListUrl + "&cver=" + ver;
			String jsonStr = HttpUtil.downloadText(url);
			if (!TextUtils.isEmpty(jsonStr)) {
				JSONObject json = new JSONObject(jsonStr);
				// On result 0 the returned sver is stored first, then the category array is saved.
				if (json.getInt("result") == 0) {
					NewsCache.setTypesVersion(context, json.getInt("sver"));
					JSONArray jsonData = json.getJSONArray("data");
					NewsCache.saveCategories(context, jsonData);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 同步源
	 */
	public final void loadSources() {
		try {
			// The sources version is kept in the NewsAppUtils preferences under sourcesversion,
			// and is 0 if it was never stored.
			String url = NewsAppUtils.sourceListUrl + "&cver=" + context.getSharedPreferences("NewsAppUtils", Context.MODE_PRIVATE).getInt("sourcesversion", 0);
			String text = HttpUtil.downloadText(url);
			if (!TextUtils.isEmpty(text)) {
				JSONObject json;
				try {
					json = new JSONObject(text);
					if (json.getInt("result") == 0) {
						int sourceVersion = json.getInt("sver");
						SharedPreferences.Editor editor = context.getSharedPreferences("NewsAppUtils", Context.MODE_PRIVATE).edit();
						editor.putInt("sourcesversion", sourceVersion);
						editor.commit();
						JSONArray sourcelist = json.getJSONArray("data");
						try {
							// Clears every row at SOURCE_URI so the import replaces the list
							// instead of adding to it. A failed delete is only printed, and the
							// import still runs.
							context.getContentResolver().delete(ProviderContract.SOURCE_URI, null, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
						JsonDataImporter.importJson(context, sourcelist);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 同步资讯服务地址
	 */
	public final void loadInfAddresses() {
		try {
			// Same steps as loadSources, keyed by infaddressversion.
			String url = NewsAppUtils.addressListUrl + "&cver=" + context.getSharedPreferences("NewsAppUtils", Context.MODE_PRIVATE).getInt("infaddressversion", 0);
			String text = HttpUtil.downloadText(url);
			if (!TextUtils.isEmpty(text)) {
				JSONObject json;
				try {
					json = new JSONObject(text);

					if (json.getInt("result") == 0) {
						int infAddressVersion = json.getInt("sver");
						SharedPreferences.Editor editor = context.getSharedPreferences("NewsAppUtils", Context.MODE_PRIVATE).edit();
						editor.putInt("infaddressversion", infAddressVersion);
						editor.commit();
						JSONArray infaddresslist = json.getJSONArray("data");
						try {
							// Clears all stored addresses before StampDao.syncStamps writes the
							// new list.
							context.getContentResolver().delete(ProviderContract.SOURCE_INF_ADDRESS_URI, null, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
						StampDao.syncStamps(context, infaddresslist);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 同步雷达
	 */
	public final void loadRadarList() {
		try {
			// The radar version is read through NearbyDao, not from the preferences.
			String url = NewsAppUtils.radarListUrl + "&cver=" + NearbyDao.getNearbySearchVersion(context);
			String jsonStr = HttpUtil.downloadText(url);
			if (!TextUtils.isEmpty(jsonStr)) {
				JSONObject json = new JSONObject(jsonStr);

				if (json.getInt("result") == 0) {
					NearbyDao.setNearbySearchVersion(context, json.getInt("sver"));
					JSONArray jsonData = json.getJSONArray("data");
					// Existing entries are cleared first, so the sync replaces them.
					NearbyDao.clearNearby(context);
					NearbyDao.syncNearby(context, jsonData);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
