/*
 * Feeds a widget's list with the search words of the selected nearby category, two words to a row.
 * onDataSetChanged takes the widget's selected index and loads the shared cachedItems from
 * NearbyDao only if no list is cached yet. It then splits that category's radar element on commas,
 * and getCount and getViewAt page through the resulting array.
 */
package com.eltavo.freeme.Widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.eltavo.freeme.R;
import com.eltavo.freeme.nearby.NearbyDao;

public class ServiceNearbyRemote_EX extends RemoteViewsService{

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		
    	if (appWidgetId < 0) {
    		return null;
    	}
		
		return new NearbyExRemoteViewsFactory(getApplicationContext(), appWidgetId);
	}
	
	final class NearbyExRemoteViewsFactory implements RemoteViewsFactory {
		
		private Context context;
		private int appWidgetId;
		private int selectedIndex;
		private String[] searchWords;
		
		public NearbyExRemoteViewsFactory(Context context, int appWidgetId) {
			this.context = context;
			this.appWidgetId = appWidgetId;
		}

		@Override
		public int getCount() {
			// Rows are the word count halved and rounded up: 5 words give 5/2+1 = 3 rows, and 4
			// words give 2.
			return searchWords == null ? 0 : (searchWords.length % 2 == 1) ? searchWords.length / 2 + 1 : searchWords.length / 2;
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
			RemoteViews viewType = null;
			if (searchWords == null) {
				return null;
			} else {
				viewType = new RemoteViews(context.getPackageName(), R.layout.layout_nearby_remote_item_type_ex);
				
				// Row 2 of 5 words uses index 4 only, so search_2 is left unset and gets no click
				// intent.
				int index1 = position * 2;
				int lastIndex = searchWords.length - 1;
				if (index1 > lastIndex) {
					return null;
				}
				
				if (index1 + 1 <= lastIndex) {
					String text2 = searchWords[index1 + 1];
					viewType.setTextViewText(R.id.search_2, text2);
					Intent fillIntent2 = new Intent();
					fillIntent2.putExtra("content", text2);
					fillIntent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					viewType.setOnClickFillInIntent(R.id.search_2, fillIntent2);
				}
				
				// Each word's click carries the word itself as content, plus the widget id.
				String text1 = searchWords[index1];
				viewType.setTextViewText(R.id.search_1, text1);
				
				Intent fillIntent1 = new Intent();
				fillIntent1.putExtra("content", text1);
				fillIntent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				viewType.setOnClickFillInIntent(R.id.search_1, fillIntent1);
			}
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
			try {
				selectedIndex = NewsAppWidgetProvider2.getNearbyCurrentType(context, appWidgetId);
				
				//for searching words
				if (NewsAppWidgetProvider2.cachedItems == null) {
					NewsAppWidgetProvider2.cachedItems = NearbyDao.getNearbyItems(context);
				}
				
				// A missing list, an index out of range or a null radar element throws here and
				// lands in the catch below.
				String radarReq = NewsAppWidgetProvider2.cachedItems.get(selectedIndex).getRadarElement();
				// split drops trailing empty strings, so "a,b," yields two words, while an empty
				// element yields one empty word.
				searchWords = radarReq.split(",");
				
			} catch (Exception e) {
				// no words for a category that is not there, rather than the last one's
				searchWords = null;
				e.printStackTrace();
			}
		}

		@Override
		public void onDestroy() {
			
		}

		
	}

}
