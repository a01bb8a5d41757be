/*
 * Feeds a widget's list with one row per nearby category, taken from
 * NewsAppWidgetProvider2.cachedItems, a static list that ServiceNearbyRemote_EX also reads.
 * onDataSetChanged refreshes the selected index and the cache from NearbyDao, then checks a
 * per-widget status. At status 1 it starts a background fetch of the category list and sets the
 * status to 2. At any other status it fetches inline, and only when the cache is empty. getViewAt
 * builds rows from whatever the last onDataSetChanged stored.
 */
package com.eltavo.freeme.Widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.eltavo.freeme.R;
import com.eltavo.freeme.common.HttpUtil;
import com.eltavo.freeme.common.NewsAppUtils;
import com.eltavo.freeme.nearby.NearbyDao;
import com.eltavo.freeme.nearby.NearbyInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceNearbyRemote extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		
    	if (appWidgetId < 0) {
    		return null;
    	}
		
		return new NearbyRemoteViewsFactory(getApplicationContext(), appWidgetId);
	}
	
	final class NearbyRemoteViewsFactory implements RemoteViewsFactory {
		
		private Context context;
		private int appWidgetId;
		private int selectedIndex;
		
		public NearbyRemoteViewsFactory(Context context, int appWidgetId) {
			this.context = context;
			this.appWidgetId = appWidgetId;
		}

		@Override
		public int getCount() {
			return NewsAppWidgetProvider2.cachedItems.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public RemoteViews getLoadingView() {
			return new RemoteViews(context.getPackageName(), R.layout.layout_remote_item_empty);
		}

		@Override
		public RemoteViews getViewAt(int position) {
			// The shared list is read with no bounds check, so position must be below the size
			// that getCount reported.
			NearbyInfo info = NewsAppWidgetProvider2.cachedItems.get(position);
			
			String typeText = info.getName();
			
			RemoteViews viewType =
					new RemoteViews(context.getPackageName(), R.layout.layout_nearby_remote_item_type);
			
			viewType.setTextViewText(R.id.type_text, typeText);
			
			byte[] logo = info.getLogo();
			
			// A null or empty logo array gets the default icon, so a row without a stored logo
			// still shows an icon.
			if (logo != null && logo.length > 0) {
				Bitmap icon = BitmapFactory.decodeByteArray(logo, 0, logo.length);
				viewType.setImageViewBitmap(R.id.type_icon, icon);
			} else {
				viewType.setImageViewResource(R.id.type_icon, R.drawable.nearby_default11);
			}
			
			//set the background
			if (selectedIndex == position) {
				// Only the row at the stored selected index gets the chosen background; every
				// other row is set to the empty drawable explicitly.
				viewType.setInt(R.id.nearby_type, "setBackgroundResource", R.drawable.nearby_type_choiced);
			} else {
				viewType.setInt(R.id.nearby_type, "setBackgroundResource", R.drawable.empty);
			}

			// The fill-in extras are merged into the list's click template, so a click reports the
			// row index and the widget id.
			Intent fillIntent = new Intent();
			fillIntent.putExtra("index", position);
			fillIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			viewType.setOnClickFillInIntent(R.id.nearby_type, fillIntent);
			
			return viewType;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public void onCreate() {

		}

		@Override
		public void onDataSetChanged() {
			// The selection is read per widget, but the cache below is replaced for all widgets at
			// once.
			selectedIndex = NewsAppWidgetProvider2.getNearbyCurrentType(context, appWidgetId);
			
			NewsAppWidgetProvider2.cachedItems = NearbyDao.getNearbyItems(context);
			
			int status = NewsAppWidgetProvider2.getNearbyStatus(context, appWidgetId);
			
			if (status == 1) {
				Thread task = new Thread() {
					
					@Override
					public void run() {
						try {
							// cver sends the stored list version. A result of 0 carries a new list
							// and its version, sver, and the new list replaces the stored rows
							// after a clear.
							String nearbyListUrl = NewsAppUtils.radarListUrl + "&cver="
									+ NearbyDao.getNearbySearchVersion(context);
							String response = HttpUtil.downloadText(nearbyListUrl);
							if (!TextUtils.isEmpty(response)) {
								JSONObject jsonObject = new JSONObject(response);
								int result = jsonObject.getInt("result");
								if (result == 0) {
									int version = jsonObject.getInt("sver");
									NearbyDao.setNearbySearchVersion(context, version);
									JSONArray data = jsonObject.getJSONArray("data");
									NearbyDao.clearNearby(context);
									NearbyDao.syncNearby(context, data);
								} else if (result == 993) {
									// fetch missing logos for the stored items
									ArrayList<NearbyInfo> items = NearbyDao.getNearbyItems(context);
									// The 993 reply keeps the stored list, and a download starts
									// for each item that has a logo URL but no logo. A null list
									// counts as empty.
									int size = items != null ? items.size() : 0;
									for (int i = 0; i < size; i++) {
										NearbyInfo info = items.get(i);
										int typeId = info.getId();
										byte[] logo = info.getLogo();
										if (logo == null || logo.length == 0) {
											String logoUrl = info.getLogoUrl();
											if (logoUrl != null && !logoUrl.isEmpty()) {
												new NearbyDao().new LogoDownloadTask().execute(typeId, logoUrl, context);
											}
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// The refresh broadcast goes out whatever happened, even after an
							// exception or an unknown result, so a listener learns that the fetch
							// ended.
							Intent freshIntent = new Intent();
							freshIntent.setAction("com.eltavo.freeme.nearby.NEARBY_ACTION_FRESH");
							freshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
							context.sendBroadcast(freshIntent);
						}
					}
					
				};
				
				task.start();
				// Setting status 2 right after the start means the next call, such as one caused
				// by the refresh broadcast, starts no second fetch unless the status is set back
				// to 1.
				NewsAppWidgetProvider2.setNearbyStatus(context, appWidgetId, 2);
			} else {
				// With an empty cache the fetch runs inline, and this call blocks until the
				// download ends. A result other than 0 leaves the list empty, so getCount returns
				// 0.
				if (NewsAppWidgetProvider2.cachedItems.size() == 0) {
					//need to update from server
					try {
						String nearbyListUrl = NewsAppUtils.radarListUrl + "&cver="
								+ NearbyDao.getNearbySearchVersion(context);
						String response = HttpUtil.downloadText(nearbyListUrl);
						if (!TextUtils.isEmpty(response)) {
							JSONObject jsonObject = new JSONObject(response);
							int result = jsonObject.getInt("result");
							if (result == 0) {
								int version = jsonObject.getInt("sver");
								NearbyDao.setNearbySearchVersion(context, version);
								JSONArray data = jsonObject.getJSONArray("data");
								NearbyDao.clearNearby(context);
								NearbyDao.syncNearby(context, data);
								// Reloading after the sync lets getCount see the new rows in this
								// same pass.
								NewsAppWidgetProvider2.cachedItems = NearbyDao.getNearbyItems(context);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onDestroy() {
			
		}

		
	}

}
