/*
 * Supplies the rows of a news list widget: a weather row first, a footer row last, and between
 * them cards that each group one to four articles read from the local news database. The service
 * hands each widget id its own factory. The host calls onDataSetChanged, which reads a refresh
 * code from NewsAppWidgetProvider2 and then refreshes, pages in, trims or restyles the list.
 * getViewAt then turns each ShareRecord into RemoteViews. Binding the footer while it shows
 * loading broadcasts a load request carrying a time stamp, and the factory and provider share a
 * per-widget newest-card stamp and loading status.
 */
package com.eltavo.freeme.Widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.eltavo.freeme.Application.NewsApplication;
import com.eltavo.freeme.Download.DownloadUtils;
import com.eltavo.freeme.ImageLoader;
import com.eltavo.freeme.R;
import com.eltavo.freeme.common.ColorUtil;
import com.eltavo.freeme.common.NewsAppUtils;
import com.eltavo.freeme.common.WeatherDb;
import com.eltavo.freeme.common.WeatherUtil;
import com.eltavo.freeme.information.news.ArticleInfo;
import com.eltavo.freeme.information.news.NewsDatabase;
import com.eltavo.freeme.model.UpdateRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Binds a list widget's collection to a ListRemoteViewsFactory built for the widget id in the
 * request intent.
 */
public class ServiceInfomationRemote extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// A missing extra reads as 0 and still gets a factory; only a negative id returns null.
		int appWidgetId = intent.getIntExtra("appWidgetId", 0);
		if (appWidgetId < 0) {
			return null;
		}
		return new ListRemoteViewsFactory(getApplicationContext(), appWidgetId);
	}
}

/**
 * Keeps the widget's rows in items: loadFresh seeds the weather row at index 0 and the footer row
 * at the last index, and news cards are only added between the two.
 */
final class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context context;
	private int appWidgetId;

	private String logTag = "listRemoteViewsFactory";
	/**
	 * Each entry's type is the layout id that buildRemoteViews switches on.
	 */
	private ArrayList<ShareRecord> items = new ArrayList<ShareRecord>();

	/**
	 * updateStamp's default branch sets this back to 0, so it reads 1 only between loadMore's
	 * first two statements.
	 */
	private int loadType = -1;// 0:刷新 1:加载更多
	/**
	 * Time boundary given to NewsDatabase.loadNewsPage; updateStamp sets it before every query.
	 */
	private long lastStamp = 0;

	// footer state: 0 no data, 1 and 3 loading, 2 "more" button
	private int listStatus = 1;
	// 4 stops further load requests from the last item
	private int displayStatus = listStatus;
	/**
	 * Stays true until the footer is first bound with a load request; while it is true, loadFresh
	 * discards items and reseeds the weather and footer rows.
	 */
	private boolean firstLoad = true;
	/**
	 * Drives the card image choices in buildCard and shouldShowImage; randomStyle uses Math.random
	 * instead.
	 */
	private Random random = new Random();
	/**
	 * Card position shown by the next placeholder; getLoadingView cycles it over the card rows
	 * only.
	 */
	private int loadingIndex = 0;

	public ListRemoteViewsFactory(Context context, int appWidgetId) {
		super();
		this.context = context;
		this.appWidgetId = appWidgetId;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, so an id names a slot, not a record.
		return position;
	}

	/**
	 * With two rows or fewer there are no cards, so an empty layout is shown. Otherwise each call
	 * steps to the next card, skipping weather row 0 and the footer at count-1, and renders it
	 * without images. Example: count 5 gives indices 1, 2, 3, then 4 reaches count-1 and wraps to
	 * 1.
	 */
	@Override
	public RemoteViews getLoadingView() {
		RemoteViews remoteViews = null;
		int count = items.size();
		if (count <= 2) {
			remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.layout_remote_item_empty);
		} else {
			loadingIndex++;
			if (loadingIndex >= count - 1 || loadingIndex <= 0) {
				loadingIndex = 1;
			}
			try {
				ShareRecord record = items.get(loadingIndex);
				int layoutId = record.getType();
				remoteViews = buildRemoteViews(layoutId, record, true, false);
			} catch (Exception e) {
				remoteViews = new RemoteViews(context.getPackageName(),
						R.layout.news_fresh_layout);
				e.printStackTrace();
			}
		}
		return remoteViews;
	}

	/**
	 * Renders the row at a position, and when that row is the footer while it shows loading, also
	 * requests data by broadcast. A position past the end logs and returns null.
	 */
	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews remoteViews = null;
		if (position >= getCount()) {
			Log.e(logTag, position + "该位置为空");
		} else {
			ShareRecord record = items.get(position);
			int layoutId = record.getType();
			// The picture setting only decides whether cached images are placed; colour tiles,
			// texts and click intents are filled either way.
			boolean showPic = NewsAppUtils.isShowPicture(context);
			if (showPic) {
				remoteViews = buildRemoteViews(layoutId, record, false,
						true);
			} else {
				remoteViews = buildRemoteViews(layoutId, record, false,
						false);
			}

			// Fires only for the footer row while listStatus is 1 or 3. It is blocked once
			// onDataSetChanged's default branch has set displayStatus to 4, which stops repeat
			// requests when the same footer is bound again.
			if ((listStatus == 1 || listStatus == 3)
					&& displayStatus != 4
					&& position == getCount() - 1) {
				Intent intent = new Intent(
						"com.eltavo.freeme.information.INFORMATION_ACTION_LOAD_DATA_START");

				intent.putExtra("appWidgetId", appWidgetId);
				// Status 1 sends action 0 with the end time of the card just above the footer; an
				// end time of 0 is replaced by the current time in seconds.
				if (listStatus == 1) {
					intent.putExtra("action", 0);
					long stamp = items.get(position - 1).getEndTime();
					if (stamp == 0) {
						stamp = NewsAppUtils.currentTimeSeconds();
					}
					intent.putExtra("stamp", stamp);

				} else {
					// Status 3 sends action 1 with the newest-card stamp that loadFresh and
					// loadMore store through NewsAppWidgetProvider2.
					long newStamp = NewsAppWidgetProvider2.getNewStamp(context,
							appWidgetId);
					intent.putExtra("stamp", newStamp);
					intent.putExtra("action", 1);
				}
				context.sendBroadcast(intent);

				// Clearing firstLoad here makes later loadFresh calls keep the rows already built
				// instead of reseeding them.
				if (firstLoad) {
					firstLoad = false;
				}
			}
		}
		return remoteViews;
	}

	/**
	 * Matches the six layouts buildRemoteViews can return: weather, footer and four card styles.
	 */
	@Override
	public int getViewTypeCount() {
		return 6;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onCreate() {

	}

	/**
	 * Reads the widget's refresh code and applies it to items and the footer state. Codes 3, 8 and
	 * 10 drop every card but keep the weather row and the footer, codes 4 to 6 only set the footer
	 * state, and an unknown code only stops further load requests.
	 */
	@Override
	public void onDataSetChanged() {
		int freshstatus = NewsAppWidgetProvider2.getListFreshStatus(context,
				appWidgetId);
		Log.e(logTag, "onDataSetChanged freshstatus==" + freshstatus);

		// An empty list, as before the first load, overrides any stored code with a fresh load.
		if (getCount() == 0) {
			listStatus = 1;
			displayStatus = listStatus;
			freshstatus = 1;
		}

		switch (freshstatus) {
		case 1:
			loadFresh();
			break;
		case 2:
			loadMore();
			break;
		case 3:
			int count = getCount();
			NewsAppWidgetProvider2.resetLoadingStatus(context, appWidgetId);
			// Walks from the end down to index 1: the footer at count-1 is kept while the status
			// is set, and each card below it is removed. Example: count 6 removes indices 4, 3, 2
			// and 1, leaving only weather and footer.
			for (int i = count - 1; i > 0; i--) {
				if (i == count - 1) {
					listStatus = 2;
					displayStatus = listStatus;
				} else {
					items.remove(i);
				}
			}
			// Zero clears the stored newest-card stamp, since no cards remain.
			NewsAppWidgetProvider2.setNewStamp(context, appWidgetId, 0);
			break;
		case 4:
			listStatus = 1;
			displayStatus = listStatus;
			break;
		case 5:
			listStatus = 0;
			displayStatus = listStatus;
			break;
		case 6:
			listStatus = 2;
			displayStatus = listStatus;
			break;
		case 7:
			// Index of the last card, the row just above the footer.
			count = getCount() - 2;
			long twoDayTime = NewsAppUtils.timeSecondsTwoDaysAgo();
			// Removes cards from the bottom while their start time is older than two days ago, and
			// returns at the first newer card, so the stamp reset below runs only when the loop
			// ends. Example: cards 1 to 4 with card 4 old and card 3 recent removes card 4, then
			// returns.
			for (int i = count; i > 0; i--) {
				long itemTime = items.get(i).getStartTime();
				if (itemTime >= twoDayTime) {
					return;
				}
				items.remove(i);
			}
			// Only weather and footer remain, so the stored stamp is cleared.
			if (getCount() == 2) {
				NewsAppWidgetProvider2.setNewStamp(context, appWidgetId, 0);
			}
			break;
		case 8:
			// Same trimming as code 3, but the footer goes to status 3 and the stored stamp is
			// kept, so the next footer bind requests with action 1.
			count = getCount();
			NewsAppWidgetProvider2.resetLoadingStatus(context, appWidgetId);
			for (int i = count - 1; i > 0; i--) {
				if (i == count - 1) {
					listStatus = 3;
					displayStatus = listStatus;
				} else {
					items.remove(i);
				}
			}
			break;
		case 10:
			// Clears the cards like code 3, resets the stored loading state and stamp, then
			// reloads from the database at once.
			count = getCount();
			for (int i = count - 1; i > 0; i--) {
				if (i == count - 1) {
					listStatus = 2;
					displayStatus = listStatus;
				} else {
					items.remove(i);
				}
			}
			NewsAppWidgetProvider2.resetLoadingStatus(context, appWidgetId);
			NewsAppWidgetProvider2.setNewStamp(context, appWidgetId, 0);
			loadFresh();
			break;
		default:
			// Setting displayStatus to 4 keeps getViewAt from broadcasting again while the footer
			// still shows loading.
			if (listStatus == 1 || listStatus == 3) {
				displayStatus = 4;
			}
			break;
		}
	}

	@Override
	public void onDestroy() {
		items.clear();
	}

	/**
	 * The first call seeds the weather and footer rows. An empty database stops there, with the
	 * footer loading, so binding it asks for news.
	 */
	private void loadFresh() {
		loadType = 0;
		if (firstLoad) {
			items.clear();
			items.add(new ShareRecord(R.layout.weather_layout));
			items.add(new ShareRecord(R.layout.loading_layout));

			if (NewsDatabase.getNewsCount(context) == 0) {
				listStatus = 1;
				displayStatus = listStatus;
				return;
			} else {
				listStatus = 2;
				displayStatus = listStatus;
			}
		} else {
			// Later calls keep the current rows and append new cards below the last one.
			listStatus = 2;
			displayStatus = listStatus;
		}

		// With loadType 0, updateStamp takes the end time of the last card, or the current time
		// when that is 0.
		updateStamp();

		ArrayList<ArticleInfo> articles = NewsDatabase
				.loadNewsPage(context, loadType, lastStamp);
		int size = articles.size();
		if (size == 0) {
			return;
		}

		// Cards are built into a copy of the rows, which replaces items in one step at the end.
		ArrayList<ShareRecord> itemsTemp = new ArrayList<ShareRecord>();
		itemsTemp.addAll(items);
		// Each pass picks a style for the remaining articles and consumes as many articles as that
		// style holds. Example: with 5 articles, a roll of 3 leaves 2, and a remainder of 3 or
		// less always gets the style of that size, so the page splits without leftovers.
		for (int i = 0; i < size;) {
			// Item记录随机产生
			int style = randomStyle(size - i);
			int count = countItemsForStyle(style);
			if (count > size - i) {
				break;
			}
			ShareRecord item = buildCard(style,
					articles.subList(i, i + count));
			// Only cards whose first article is no older than two days are kept, and each is
			// placed just before the footer.
			if (item != null && item.getStartTime() >= NewsAppUtils.timeSecondsTwoDaysAgo()) {
				// Once the copy holds 50 rows, every new card evicts the card at index 1.
				if (itemsTemp.size() >= 50) {
					itemsTemp.remove(1);
				}
				itemsTemp.add(itemsTemp.size() - 1, item);
			} else if (item.getStartTime() < NewsAppUtils.timeSecondsTwoDaysAgo()) {
				listStatus = 0;
				displayStatus = 0;
			}
			i += count;
		}

		items.clear();
		items.addAll(itemsTemp);
		// With at least one card, the top card's start time is stored as the widget's newest
		// stamp, which getViewAt sends with action 1 requests.
		if (getCount() >= 3) {
			NewsAppWidgetProvider2.setNewStamp(context, appWidgetId,
					items.get(1).getStartTime());
		}
		itemsTemp.clear();
	}

	/**
	 * Inserts cards built from a new page right under the weather row. updateStamp's default
	 * branch resets loadType to 0 and sets lastStamp to the current time before the query, so the
	 * page is requested with type 0 and the current time.
	 */
	private void loadMore() {
		loadType = 1;
		updateStamp();
		ArrayList<ArticleInfo> articles = NewsDatabase
				.loadNewsPage(context, loadType, lastStamp);
		int size = articles.size();
		// An empty page only restores the "more" footer.
		if (size == 0) {
			listStatus = 2;
			displayStatus = listStatus;
			return;
		}
		// Articles are taken from the end of the page backwards, and each card is inserted at
		// index 1, so the cards end up in page order. Example: 5 articles split as 2 then 3 insert
		// articles 3 and 4 first, then articles 0 to 2 above them.
		for (int i = size; i > 0;) {
			int style = randomStyle(i);
			int count = countItemsForStyle(style);
			if (count > i) {
				break;
			}
			ShareRecord item = buildCard(style,
					articles.subList(i - count, i));
			// Cards older than two days are skipped; unlike loadFresh, no 50-row cap applies here.
			if (item != null && item.getStartTime() >= NewsAppUtils.timeSecondsTwoDaysAgo()) {
				this.items.add(1, item);
				// The stored stamp is overwritten for each card, so it ends as the start time of
				// the card holding the page's first articles.
				NewsAppWidgetProvider2.setNewStamp(context, appWidgetId,
						item.getStartTime());
			}
			i -= count;
		}
		listStatus = 2;
		displayStatus = listStatus;
	}

	/**
	 * Builds the views for one row by its layout id. showLoadingIndex marks placeholder rendering
	 * and isLoadImage carries the picture setting; a cached image is placed only when both allow
	 * it. An unknown layout id returns null.
	 */
	private RemoteViews buildRemoteViews(int layoutId, ShareRecord record,
			boolean showLoadingIndex, boolean isLoadImage) {
		RemoteViews remoteViews = null;
		switch (layoutId) {
		case R.layout.loading_layout:
			remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.loading_layout);
			Log.e(logTag, "lastLoadingItem ==" + listStatus);

			// Statuses 1 and 3 share the progress bar; 0 shows the no-data tip and 2 the "more"
			// tip.
			switch (listStatus) {
			case 1:

			case 3:
				remoteViews
						.setViewVisibility(R.id.progress_bar, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.texttip, View.GONE);

				Intent intent = new Intent();
				// Fill-in intents are merged with the collection's pending intent template when
				// tapped; only the "more" footer adds the widget id.
				remoteViews.setOnClickFillInIntent(R.id.loading, intent);

				break;
			case 0:
				remoteViews.setViewVisibility(R.id.progress_bar, View.GONE);
				remoteViews.setViewVisibility(R.id.texttip, View.VISIBLE);
				remoteViews.setTextViewText(R.id.texttip,
						context.getText(R.string.not_data));

				intent = new Intent();
				remoteViews.setOnClickFillInIntent(R.id.loading, intent);

				break;
			case 2:
				remoteViews.setViewVisibility(R.id.progress_bar, View.GONE);
				remoteViews.setViewVisibility(R.id.texttip, View.VISIBLE);
				remoteViews.setTextViewText(R.id.texttip,
						context.getText(R.string.more));

				intent = new Intent();
				intent.putExtra("appWidgetId", appWidgetId);
				remoteViews.setOnClickFillInIntent(R.id.loading, intent);
				break;
			default:

				break;
			}

			break;

		case R.layout.weather_layout:
			Log.i(logTag, "-------------------getWeatherRemoteViews()");
			remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.weather_layout);
			// The in-memory weather is used first; without it the code starts a fetch, reads the
			// database, or shows a failure text.
			if (WeatherUtil.currentWeather != null) {
				remoteViews = fillWeather(remoteViews,
						WeatherUtil.currentWeather);

			} else {
				// not weather info, refresh it
				if (DownloadUtils.isNetworkAvailable(context)
						&& !WeatherUtil.updateStatus
								.equals("failed")) {
					// With the network up and no failed update, a fetch starts and this row is
					// left unfilled for now.
					WeatherUtil.refresh(context);

				} else {
					// read weather info from local store
					String v = NewsAppUtils.getLocationRegion(context);
					if (v != null && !v.equals("")) {
						// The location key is the region string without its last character, so
						// "ABC" gives "AB"; a null or empty region skips the lookup.
						String locationKey = v.substring(0, v.length() - 1);
						Cursor c = WeatherDb.queryWeather(context, locationKey);
						if (c != null && c.moveToFirst()) {
							Log.i(logTag,
									"-------------------------数据库中存在 天气数据");

							// The stored row is also cached in WeatherUtil.currentWeather, so
							// later binds skip the database.
							WeatherUtil.currentWeather = WeatherUtil
									.weatherFromCursor(c);
							remoteViews = fillWeather(remoteViews,
									WeatherUtil.currentWeather);
							c.close();
							// This break leaves the outer switch and skips the failure texts
							// below.
							break;
						} else if (c != null && !c.isClosed()) {
							c.close();
						}
					}

					// Reached when no stored row matched or no region was known: a failure tip,
					// blank fields and the default background.
					remoteViews.setTextViewText(R.id.weather_wind, "获取天气失败");
					remoteViews.setTextViewText(R.id.current_city, "");
					remoteViews.setTextViewText(R.id.weather_current_scene, "");
					remoteViews.setTextViewText(R.id.weather_current_range, "");
					remoteViews.setTextViewText(R.id.current_date, "");
					remoteViews.setTextViewText(R.id.weather_week, "");
					remoteViews.setInt(R.id.weather_main,
							"setBackgroundResource", R.drawable.sun);
				}
			}
			break;

		case R.layout.style_1_1:
			// A null record yields null views.
			if (record == null) {
				remoteViews = null;
				break;
			}
			remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.style_1_1);
			ArticleInfo info = record.getItems().get(0);
			fillItem(remoteViews, R.id.style_1_1, R.id.item_text,
					R.id.item_img, R.id.item_summary,
					record.getColors().get(0), info);

			// Placeholders, the picture-off setting and articles not picked in buildCard keep the
			// colour tile from fillItem.
			if (showLoadingIndex || !isLoadImage || !info.isShowImage()) {
				break;
			}
			String path = info.getImageName();
			// The cached bitmap is looked up by image name and cropped to this style's image size.
			Bitmap bmat = NewsApplication.imageLoader.bitmapCache.get(path);
			Bitmap newBitmap = ImageLoader.cropBitmapToDimens(context, bmat, R.dimen.style_1_1_layout_imagewidth, R.dimen.style_1_1_layout_imageheight);
			// A miss or an empty crop asks the image loader to fetch the picture; otherwise the
			// picture replaces the tile and the summary overlay is hidden.
			if (newBitmap == null || newBitmap.getWidth() == 0 || newBitmap.getHeight() == 0) {
				NewsApplication.imageLoader.load(true, NewsAppUtils.imageCachePath, info.getImageName(),
						info.getImageUrl(), null);
			} else {
				remoteViews.setImageViewBitmap(R.id.item_img, newBitmap);
				remoteViews.setViewVisibility(R.id.item_summary, View.GONE);
			}
			break;
		case R.layout.style_2_1:
			remoteViews = buildStyle2Views(record, showLoadingIndex, isLoadImage);
			break;
		case R.layout.style_3_1:
			remoteViews = buildStyle3Views(record, showLoadingIndex, isLoadImage);
			break;
		case R.layout.style_4_1_1:
			// Four-article cards only get fillItem, so no pictures are placed for them.
			remoteViews = buildStyle4Views(record);
			break;
		}
		return remoteViews;
	}

	/**
	 * For a fresh load, size-2 is the row above the footer: the last card, or the weather row when
	 * there are no cards, and an end time of 0 becomes the current time. Any other type resets
	 * loadType to 0 and uses the current time.
	 */
	private void updateStamp() {
		switch (loadType) {
		case 0:
			int size = getCount();
			lastStamp = items.get(size - 2).getEndTime();
			if (lastStamp == 0) {
				lastStamp = NewsAppUtils.currentTimeSeconds();
			}
			break;
		default:
			loadType = 0;
			lastStamp = NewsAppUtils.currentTimeSeconds();
			break;
		}
	}

	/**
	 * Copies city, temperature, description, range, wind, date, weekday and background into the
	 * weather row; a null record leaves the views unchanged.
	 */
	private static RemoteViews fillWeather(RemoteViews remoteViews, UpdateRecord weather) {
		if (weather != null) {
			remoteViews.setTextViewText(R.id.current_city, weather.getCity());
			WeatherUtil.updateWidgetTemperature(remoteViews, weather.getCurTemp());
			remoteViews.setTextViewText(R.id.weather_current_scene, weather.getDescription());
			remoteViews.setTextViewText(R.id.weather_current_range, weather.getTempRange());
			remoteViews.setTextViewText(R.id.weather_wind, weather.getWind());
			remoteViews
					.setTextViewText(R.id.current_date, weather.getWeatherDate());
			remoteViews.setTextViewText(R.id.weather_week, weather.getDayOfWeek());

			remoteViews.setInt(R.id.weather_main,
					"setBackgroundResource", WeatherUtil
							.weatherIconRes(weather.getBg()));
		}

		return remoteViews;

	}
	
	/**
	 * Fills the left and right halves from the record's first two articles and colours, placing a
	 * cached picture in each half under the same rules as the single card. The record must hold at
	 * least two articles and two colours.
	 */
	private RemoteViews buildStyle2Views(ShareRecord record, boolean showLoadingIndex, boolean isLoadImage) {
		RemoteViews remoteViews = null;
		if (record == null) {
			return null;
		}
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.style_2_1);
		int count = countItemsForStyle(R.layout.style_2_1);
		for(int i=0; i<count; i++) {
			ArticleInfo info = record.getItems().get(i);
			int color = record.getColors().get(i);
			switch (i) {
			case 0:
				fillItem(remoteViews, R.id.style_2_1_left, R.id.item_text_left,
						R.id.item_img_left, R.id.item_summary_left,
						color,info);

				if (showLoadingIndex  || !isLoadImage || !info.isShowImage()) {
					break;
				}
				String path = info.getImageName();
				Bitmap bmat = NewsApplication.imageLoader.bitmapCache.get(path);
				Bitmap newBitmap = ImageLoader.cropBitmapToDimens(context, bmat, R.dimen.style_2_1_layout_left_imagewidth, R.dimen.style_2_1_layout_left_imageheight);
				if (newBitmap == null || newBitmap.getWidth() == 0 || newBitmap.getHeight() == 0) {
					NewsApplication.imageLoader.load(true, NewsAppUtils.imageCachePath, info.getImageName(),
							info.getImageUrl(), null);
				} else {
					remoteViews.setImageViewBitmap(R.id.item_img_left, newBitmap);
					remoteViews.setViewVisibility(R.id.item_summary_left,
							View.GONE);
				}
				break;
			case 1:
				fillItem(remoteViews, R.id.style_2_1_right,
						R.id.item_text_right, R.id.item_img_right,
						R.id.item_summary_right, color, info);
				if (showLoadingIndex  || !isLoadImage || !info.isShowImage()) {
					break;
				}
				
				path = info.getImageName();
				bmat = NewsApplication.imageLoader.bitmapCache.get(path);
				newBitmap = ImageLoader.cropBitmapToDimens(context, bmat, R.dimen.style_2_1_layout_right_imagewidth, R.dimen.style_2_1_layout_right_imageheight);
				if (newBitmap == null || newBitmap.getWidth() == 0 || newBitmap.getHeight() == 0) {
					NewsApplication.imageLoader.load(true, NewsAppUtils.imageCachePath,
							info.getImageName(), info.getImageUrl(), null);
				} else {
					remoteViews.setImageViewBitmap(R.id.item_img_right, newBitmap);
					remoteViews.setViewVisibility(R.id.item_summary_right,
							View.GONE);
				}
				break;
			}
		}
		return remoteViews;
	}
	
	/**
	 * Works like buildStyle2Views for three slots, left, right top and right bottom, each cropped
	 * to its own image size.
	 */
	private RemoteViews buildStyle3Views(ShareRecord record, boolean showLoadingIndex, boolean isLoadImage) {
		RemoteViews remoteViews = null;
		if (record == null) {
			return null;
		}
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.style_3_1);

		int count = countItemsForStyle(R.layout.style_3_1);
		for(int i=0; i<count; i++) {
			ArticleInfo info = record.getItems().get(i);
			int color = record.getColors().get(i);
			switch (i) {
			case 0:
				fillItem(remoteViews, R.id.style_3_1_left, R.id.item_text_1,
						R.id.item_img_1, R.id.item_summary_1,
						color, info);
				if (showLoadingIndex  || !isLoadImage || !info.isShowImage()) {
					break;
				}
				
				String path = info.getImageName();
				Bitmap bmat = NewsApplication.imageLoader.bitmapCache.get(path);
				Bitmap newBitmap = ImageLoader.cropBitmapToDimens(context, bmat, R.dimen.style_3_1_layout_left_imagewidth, R.dimen.style_3_1_layout_left_imageheight);
				if (newBitmap == null || newBitmap.getWidth() == 0 || newBitmap.getHeight() == 0) {
					NewsApplication.imageLoader.load(true, NewsAppUtils.imageCachePath, info.getImageName(),
							info.getImageUrl(), null);
				} else {
					remoteViews.setImageViewBitmap(R.id.item_img_1, newBitmap);
					remoteViews.setViewVisibility(R.id.item_summary_1,
							View.GONE);
				}
				break;
			case 1:
				fillItem(remoteViews, R.id.style_3_1_right_top,
						R.id.item_text_2, R.id.item_img_2,
						R.id.item_summary_2, color, info);
				if (showLoadingIndex  || !isLoadImage || !info.isShowImage()) {
					break;
				}
				
				path = info.getImageName();
				bmat = NewsApplication.imageLoader.bitmapCache.get(path);
				newBitmap = ImageLoader.cropBitmapToDimens(context, bmat, R.dimen.style_3_1_layout_right_top_imagewidth, R.dimen.style_3_1_layout_right_top_imageheight);
				if (newBitmap == null || newBitmap.getWidth() == 0 || newBitmap.getHeight() == 0) {
					NewsApplication.imageLoader.load(true, NewsAppUtils.imageCachePath,
							info.getImageName(), info.getImageUrl(), null);
				} else {
					remoteViews.setImageViewBitmap(R.id.item_img_2, newBitmap);
					remoteViews.setViewVisibility(R.id.item_summary_2,
							View.GONE);
				}
				break;
			case 2:
				fillItem(remoteViews, R.id.style_3_1_right_bottom,
						R.id.item_text_3, R.id.item_img_3,
						R.id.item_summary_3, color, info);

				if (showLoadingIndex  || !isLoadImage || !info.isShowImage()) {
					break;
				}
				
				path = info.getImageName();
				bmat = NewsApplication.imageLoader.bitmapCache.get(path);
				newBitmap = ImageLoader.cropBitmapToDimens(context, bmat, R.dimen.style_3_1_layout_right_bottom_imagewidth, R.dimen.style_3_1_layout_right_bottom_imageheight);
				if (newBitmap == null || newBitmap.getWidth() == 0 || newBitmap.getHeight() == 0) {
					NewsApplication.imageLoader.load(true, NewsAppUtils.imageCachePath,
							info.getImageName(), info.getImageUrl(), null);
				} else {
					remoteViews.setImageViewBitmap(R.id.item_img_3, newBitmap);
					remoteViews.setViewVisibility(R.id.item_summary_3,
							View.GONE);
				}
				break;
			}
		}
		return remoteViews;
	}
	
	/**
	 * Fills four slots, with index 3 going to the bottom slot; no pictures are placed.
	 */
	private RemoteViews buildStyle4Views(ShareRecord record) {
		RemoteViews remoteViews = null;
		if (record == null) {
			return null;
		}
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.style_4_1_1);

		int count = countItemsForStyle(R.layout.style_4_1_1);
		for(int i=0; i<count; i++) {
			ArticleInfo info = record.getItems().get(i);
			int color = record.getColors().get(i);
			switch (i) {
			case 0:
				fillItem(remoteViews, R.id.style_4_1_top_left, R.id.item_text_1,
						R.id.item_img_1, R.id.item_summary_1, color, info);

				break;
			case 1:
				fillItem(remoteViews, R.id.style_4_1_top_right_top,
						R.id.item_text_2, R.id.item_img_2,
						R.id.item_summary_2, color, info);

				break;
			case 2:
				fillItem(remoteViews, R.id.style_4_1_top_right_bottom,
						R.id.item_text_3, R.id.item_img_3,
						R.id.item_summary_3, color, info);

				break;
			default:
				fillItem(remoteViews, R.id.style_4_1_bottom, R.id.item_text_4,
						R.id.item_img_4, R.id.item_summary_4, color, info);

				break;
			}
		}
		return remoteViews;
	}

	/**
	 * Fills one article slot: the title, a colour tile from the palette index, the summary in the
	 * palette's text colour, and a click fill-in carrying the article id on the slot's container
	 * view.
	 */
	private void fillItem(RemoteViews remoteViews, int layoutId,
			int textViewId, int imageViewId, int contentViewId, int colorIndex,
			ArticleInfo info) {
		remoteViews.setTextViewText(textViewId, info.getTitle());
		int color = ColorUtil.getBgColor(colorIndex);
		// The image view shows a one-pixel bitmap of the colour until a cached picture is set over
		// it.
		Bitmap bitmap = Bitmap.createBitmap(new int[] { color }, 1, 1,
				Bitmap.Config.ARGB_4444);
		remoteViews.setImageViewBitmap(imageViewId, bitmap);

		String summText = info.getSummary();
		// buildCard blanks each summary, so cards built there show the title in this view.
		if (summText == null || summText.isEmpty()) {
			summText = info.getTitle();
		}
		remoteViews.setTextViewText(contentViewId, summText);
		remoteViews.setTextColor(contentViewId, ColorUtil.getTextColor(colorIndex));
		remoteViews.setViewVisibility(contentViewId, View.VISIBLE);

		long id = info.getId();
		Intent intent = new Intent();
		intent.putExtra("id", id);
		remoteViews.setOnClickFillInIntent(layoutId, intent);
	}

	/**
	 * Maps a remaining count to a card layout: 1 to 3 remaining gives a card of exactly that size,
	 * and more gives a random 1 to 3, since Math.random()*3 lies in [0,3). A count of 0 or less
	 * gives the four-article layout.
	 */
	private static int randomStyle(int remain) {
		int style = 0;
		if (remain <= 3) {
			style = remain;
		} else {
			style = (int) (Math.random()*3) + 1;
		}
		switch (style) {
		case 1:
			return R.layout.style_1_1;
		case 2:
			return R.layout.style_2_1;
		case 3:
			return R.layout.style_3_1;
		}
		return R.layout.style_4_1_1;
	}

	/**
	 * Article count per card layout; any other id counts as 4.
	 */
	private static int countItemsForStyle(int style) {
		switch (style) {
		case R.layout.style_1_1:
			return 1;
		case R.layout.style_2_1:
			return 2;
		case R.layout.style_3_1:
			return 3;
		}
		return 4;
	}

	/**
	 * Builds one card only when the list length matches the style exactly, otherwise it returns
	 * null. Summaries are blanked, each article gets a random palette index, the start time is the
	 * first article's stamp and the end time the last one's.
	 */
	private ShareRecord buildCard(int style, List<ArticleInfo> articles) {
		ShareRecord record = null;
		switch (style) {
		case R.layout.style_1_1:
			if (articles != null && articles.size() == 1) {
				ArticleInfo info = articles.get(0);
				if (info.getSummary() != null && !info.getSummary().equals("")) {
					info.setSummary("");
				}
				record = new ShareRecord(R.layout.style_1_1);
				record.addItem(info);
				record.addColor(ColorUtil.randomIndex());
				record.setStartTime(info.getStamp());
				record.setEndTime(info.getStamp());
				if (shouldShowImage(R.layout.style_1_1)) {
					record.getItems().get(0).setShowImage(true);
					NewsApplication.imageLoader.load(true, NewsAppUtils.imageCachePath,
							info.getImageName(), info.getImageUrl(), null);
				} else {
					record.getItems().get(0).setShowImage(false);
				}
			}
			break;
		case R.layout.style_2_1:
			if (articles != null && articles.size() == 2) {

				record = new ShareRecord(R.layout.style_2_1);
				boolean isHadImage = false;
				for (int i = 0; i < 2; i++) {
					ArticleInfo info = articles.get(i);
					if (info.getSummary() != null && !info.getSummary().equals("")) {
						info.setSummary("");
					}
					record.addItem(info);
					record.addColor(ColorUtil.randomIndex());
					if (i == 0) {
						record.setStartTime(info.getStamp());
					}
					if (i == 1) {
						record.setEndTime(info.getStamp());
					}
					// The roll is made afresh for each article. A winning roll marks the article
					// and preloads its picture, but once the first article has an image URL,
					// whether or not its own roll won, no later article is marked.
					if (shouldShowImage(R.layout.style_2_1)) {
						if (!isHadImage) {
							record.getItems().get(i).setShowImage(true);
							NewsApplication.imageLoader.load(true, NewsAppUtils.imageCachePath,
									info.getImageName(), info.getImageUrl(), null);
						}
						if (i == 0 && !info.getImageUrl().equals("")) {
							isHadImage = true;
						}
					} else {
						record.getItems().get(i).setShowImage(false);
					}
				}
			}
			break;
		case R.layout.style_3_1:
			if (articles != null && articles.size() == 3) {
				record = new ShareRecord(R.layout.style_3_1);
				boolean isHadImage = false;
				for (int i = 0; i < 3; i++) {
					ArticleInfo info = articles.get(i);
					if (info.getSummary() != null && !info.getSummary().equals("")) {
						info.setSummary("");
					}
					record.addItem(info);
					record.addColor(ColorUtil.randomIndex());
					if (i == 0) {
						record.setStartTime(info.getStamp());
					}
					if (i == 2) {
						record.setEndTime(info.getStamp());
					}
					if (shouldShowImage(R.layout.style_3_1)) {
						if (!isHadImage) {
							ArticleInfo info1 = record.getItems().get(i);
							info1.setShowImage(true);
							NewsApplication.imageLoader.load(true, NewsAppUtils.imageCachePath,
									info.getImageName(), info.getImageUrl(), null);
						}
						if (i == 0 && !info.getImageUrl().equals("")) {
							isHadImage = true;
						}

					} else {
						record.getItems().get(i).setShowImage(false);
					}
				}
			}
			break;
		case R.layout.style_4_1_1:
			if (articles != null && articles.size() == 4) {
				record = new ShareRecord(R.layout.style_4_1_1);
				for (int i = 0; i < 4; i++) {
					ArticleInfo info = articles.get(i);
					if (info.getSummary() != null && !info.getSummary().equals("")) {
						info.setSummary("");
					}
					record.addItem(info);
					record.addColor(ColorUtil.randomIndex());
					if (i == 0) {
						record.setStartTime(info.getStamp());
					}
					if (i == 3) {
						record.setEndTime(info.getStamp());
					}
					// Four-article cards pick pictures by a coin flip per article, without
					// preloading.
					record.getItems().get(i).setShowImage(random.nextInt(2) == 1);
				}
			}

			break;
		}
		return record;
	}
	
	/**
	 * Odds of a picture per call are 1 in 4 for one-article cards, 1 in 2 for two, 2 in 3 for
	 * three, and none for any other layout.
	 */
	private boolean shouldShowImage(int style) {
		boolean show = true;
		switch (style) {
		case R.layout.style_1_1:
			show = random.nextInt(4) == 0;
			break;
		case R.layout.style_2_1:
			show = random.nextInt(2) == 1;
			break;
		case R.layout.style_3_1:
			show = random.nextInt(3) != 1;
			break;
		default:
			show = false;
			break;
		}
		return show;
	}

}
