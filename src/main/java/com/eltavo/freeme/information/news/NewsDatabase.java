/*
 * Provides static helpers that store, read, count and prune news rows through the content provider
 * at ProviderContract.NEWS_URI, and that manage the image files cached for them. The two save
 * methods parse JSON arrays in two different feed shapes. They skip items whose newsid or title is
 * already stored, take each new _id from a counter kept by NewsAppUtils, insert the row and start
 * an image load. The read methods map cursor rows into ArticleInfo objects, turning null text
 * columns into "". Paging and counting combine a stamp comparison with the checked-category clause
 * from NewsCache, and getLatestStamp and getEarliestStamp give the bounds a caller can pass back
 * in. Deletion removes cached files before the rows that name them.
 */
package com.eltavo.freeme.information.news;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.eltavo.freeme.Application.NewsApplication;
import com.eltavo.freeme.common.NewsAppUtils;
import com.eltavo.freeme.common.ProviderContract;
import com.eltavo.freeme.appinfo.AppDao;
import com.eltavo.freeme.news.cache.NewsCache;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the class holds no per-instance state; in the methods that pass
 * ProviderContract.NEWS_COLUMNS, cursor index 12 is read as the stamp and index 14 as the image
 * name.
 */
public final class NewsDatabase
{
  /**
   * Serializes only the isNewsExisting lookups; the two count methods lock the "NewsHandle"
   * literal instead, so the two groups never block each other.
   */
  private static final Object queryLock = new Object();

  /**
   * Counts every row by fetching a full cursor with no selection and reading getCount; any
   * exception, including a null cursor, yields 0.
   */
  public static int getNewsCount(Context context)
  {
	int countNum = 0;
    // String literals are interned, so this block and the one in queryNewsCountByStamp lock the
    // same object and cannot run at the same time.
    synchronized ("NewsHandle")
    {
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(ProviderContract.NEWS_URI, null, null, null, null);
            countNum = cursor.getCount();
        } catch (Exception e) {
            // Returning from catch still runs the finally block, so the cursor is closed before 0
            // is returned.
            return countNum;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return countNum;
    }
  }

  public static int getNewsCountByStamp(Context context, int direction, long stamp)
  {
    // Public entry point that passes its arguments straight through, so it has the same direction
    // rule and the same 0 results.
    return queryNewsCountByStamp(context, direction, stamp);
  }

  // direction 1 counts news newer than the stamp, anything else counts older news
  private static int queryNewsCountByStamp(Context context, int direction, long stamp)
  {
	int countNum = 0;
    synchronized ("NewsHandle")
    {
        Cursor cursor = null;
        try {
            // A null or empty clause means no category is checked, so the count is 0 and the
            // provider is never queried.
            String categoryIds = NewsCache.buildCheckedCategoryWhere(context);
            if (categoryIds == null || categoryIds.equals("")) {
                return countNum;
            }

            ContentResolver contentResolver = context.getContentResolver();
            if (direction == 1) {
                // With stamp 500 and a category clause of the form X OR Y, the selection becomes
                // "stamp > 500 AND (X OR Y)"; the parentheses keep an OR in the category clause
                // from escaping the stamp condition.
                categoryIds = new StringBuilder().append("stamp > ").append(stamp).append(" AND (")
                        .append(categoryIds).append(")")
                        .toString();
                // A null projection is enough because only the row count is read.
                cursor = contentResolver.query(ProviderContract.NEWS_URI, null, categoryIds, null, null);
            } else {
                categoryIds = new StringBuilder().append("stamp < ").append(stamp)
                        .append(" AND (").append(categoryIds)
                        .append(")").toString();
                cursor = contentResolver.query(ProviderContract.NEWS_URI, null, categoryIds, null, null);
            }
            // A null cursor throws here and the catch turns that into 0.
            countNum = cursor.getCount();
        } catch (Exception e) {
            return countNum;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return countNum;
    }
  }

  // Loads at most 20 news newer (direction 1) or older than the stamp
  public static ArrayList<ArticleInfo> loadNewsPage(Context context, int direction, long stamp)
  {
      // Returned as is, empty, on every early exit and on a failed query.
      ArrayList<ArticleInfo> newsList = new ArrayList<ArticleInfo>();
      // Zero is what getLatestStamp and getEarliestStamp return for an empty category, so passing
      // that result back gives an empty page without a query.
      if (stamp == 0L) {
          return newsList;
      }

      // Same rule as the count: with no checked category there is nothing to page through.
      String categoryIds = NewsCache.buildCheckedCategoryWhere(context);
      if (categoryIds == null || categoryIds.equals(""))
          return newsList;

      Cursor cursor = null;
      try
      {
          ContentResolver contentResolver = context.getContentResolver();
          if (direction == 1) {
              categoryIds = new StringBuilder().append("stamp > ").append(stamp).append(" AND (")
                      .append(categoryIds).append(")")
                      .toString();
              // Both directions sort by stamp descending, so the cap of 20 keeps the highest
              // stamps. With stamp 100 and newer rows stamped 101 to 130, the page holds 130 down
              // to 111. In the older direction the same order yields the 20 rows just below the
              // stamp.
              cursor = contentResolver.query(ProviderContract.NEWS_URI, ProviderContract.NEWS_COLUMNS, categoryIds, null, "stamp desc");
          } else {
              categoryIds = new StringBuilder().append("stamp < ").append(stamp)
                      .append(" AND (").append(categoryIds)
                      .append(")").toString();
              cursor = contentResolver.query(ProviderContract.NEWS_URI, ProviderContract.NEWS_COLUMNS, categoryIds, null, "stamp desc");
          }
          // Reused for every text column; each null string becomes "", so the mapped ArticleInfo
          // never holds null in these fields.
          String str;
          if (cursor.moveToFirst()) {
              int i = 0;
              do {
                  ArticleInfo news = new ArticleInfo();
                  news.setId(cursor.getLong(0));
                  news.setServiceId(cursor.getLong(1));
                  str = cursor.getString(2);
                  if (str == null) {
                      str = "";
                  }
                  news.setNewsId(str);
                  news.setExtraAppId(cursor.getInt(3));
                  news.setCategoryId(cursor.getInt(4));
                  str = cursor.getString(5);
                  if (str == null) {
                      str = "";
                  }
                  news.setTitle(str);
                  str = cursor.getString(6);
                  if (str == null) {
                      str = "";
                  }
                  news.setSummary(str);
                  str = cursor.getString(7);
                  if (str == null) {
                      str = "";
                  }
                  news.setContent(str);
                  str = cursor.getString(8);
                  if (str == null) {
                      str = "";
                  }
                  news.setSite(str);
                  str = cursor.getString(9);
                  if (str == null) {
                      str = "";
                  }
                  news.setWapUrl(str);
                  str = cursor.getString(10);
                  if (str == null) {
                      str = "";
                  }
                  news.setAppOpenUrl(str);
                  str = cursor.getString(11);
                  if (str == null) {
                      str = "";
                  }
                  news.setPubDate(str);
                  // Index 12 is the value the stamp clauses above compare against, so a caller can
                  // feed the last item's stamp into the next page request.
                  news.setStamp(cursor.getLong(12));
                  str = cursor.getString(13);
                  if (str == null) {
                      str = "";
                  }
                  news.setImageUrl(str);
                  str = cursor.getString(14);
                  if (str == null) {
                      str = "";
                  }
                  news.setImageName(str);
                  newsList.add(news);
                  i++;
                  // The check comes after the add, so the loop stops with exactly 20 items even
                  // when more rows match.
                  if (i >= 20) {
                      break;
                  }
              } while (cursor.moveToNext());
          }
      }
      catch (Exception e)
      {
          // A failure midway leaves the items mapped so far in the returned list.
          e.printStackTrace();
      }
      finally
      {
          if (cursor != null && !cursor.isClosed()) {
              cursor.close();
          }
      }
      return newsList;
  }

  /**
   * Looks up one row by its provider _id, which is concatenated into the selection text. Returns
   * null when no row matches or the query throws; otherwise the first row is mapped column by
   * column in the same order loadNewsPage uses.
   */
  public static ArticleInfo getNewsById(Context context, Long id)
  {
	ArticleInfo news = null;
    Cursor cursor = null;
    try {
        ContentResolver contentResolver = context.getContentResolver();
        cursor = contentResolver.query(ProviderContract.NEWS_URI, ProviderContract.NEWS_COLUMNS, "_id == " + id, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            news = new ArticleInfo();
            news.setId(cursor.getInt(0));
            news.setServiceId(cursor.getLong(1));
            String str = cursor.getString(2);
            if (str == null)
                str = "";
            news.setNewsId(str);
            news.setExtraAppId(cursor.getInt(3));
            news.setCategoryId(cursor.getInt(4));
            str = cursor.getString(5);
            if (str == null)
                str = "";
            news.setTitle(str);
            str = cursor.getString(6);
            if (str == null)
                str = "";
            news.setSummary(str);
            str = cursor.getString(7);
            // Content alone also maps the literal text "null" to "". That is the text org.json's
            // getString produces for a JSON null when the save methods read it.
            if ((str == null) || (str.equals("null")))
                str = "";
            news.setContent(str);
            str = cursor.getString(8);
            if (str == null)
                str = "";
            news.setSite(str);
            str = cursor.getString(9);
            if (str == null)
                str = "";
            news.setWapUrl(str);
            str = cursor.getString(10);
            if (str == null)
                str = "";
            news.setAppOpenUrl(str);
            str = cursor.getString(11);
            if (str == null)
                str = "";
            news.setPubDate(str);
            news.setStamp(cursor.getLong(12));
            str = cursor.getString(13);
            if (str == null)
                str = "";
            news.setImageUrl(str);
            str = cursor.getString(14);
            if (str == null)
                str = "";
            news.setImageName(str);
        }
    } catch (Exception e) {
        e.printStackTrace();
    } finally {
        if ((cursor != null) && (!cursor.isClosed())) {
            cursor.close();
        }
    }

    return news;
  }

  /**
   * Sorting by stamp descending and mapping only the first row yields the newest article of the
   * category. The result is null when the category has no rows or the query fails.
   */
  public static ArticleInfo getLatestNewsByCategory(Context context, int categoryId)
  {
      ArticleInfo news = null;
      Cursor cursor = null;
      try {
          ContentResolver contentResolver = context.getContentResolver();
          cursor = contentResolver.query(ProviderContract.NEWS_URI, ProviderContract.NEWS_COLUMNS,
                  "categoryid == " + categoryId, null, "stamp desc");
          if (cursor.getCount() > 0) {
              cursor.moveToFirst();
              news = new ArticleInfo();
              news.setId(cursor.getInt(0));
              news.setServiceId(cursor.getLong(1));
              String str = cursor.getString(2);
              if (str == null)
                  str = "";
              news.setNewsId(str);
              news.setExtraAppId(cursor.getInt(3));
              news.setCategoryId(cursor.getInt(4));
              str = cursor.getString(5);
              if (str == null)
                  str = "";
              news.setTitle(str);
              str = cursor.getString(6);
              if (str == null)
                  str = "";
              news.setSummary(str);
              str = cursor.getString(7);
              // Same "null" text handling for content as getNewsById.
              if ((str == null) || (str.equals("null")))
                  str = "";
              news.setContent(str);
              str = cursor.getString(8);
              if (str == null)
                  str = "";
              news.setSite(str);
              str = cursor.getString(9);
              if (str == null)
                  str = "";
              news.setWapUrl(str);
              str = cursor.getString(10);
              if (str == null)
                  str = "";
              news.setAppOpenUrl(str);
              str = cursor.getString(11);
              if (str == null)
                  str = "";
              news.setPubDate(str);
              news.setStamp(cursor.getLong(12));
              str = cursor.getString(13);
              if (str == null)
                  str = "";
              news.setImageUrl(str);
              str = cursor.getString(14);
              if (str == null)
                  str = "";
              news.setImageName(str);
          }
      } catch (Exception e) {
          e.printStackTrace();
      } finally {
          if ((cursor != null) && (!cursor.isClosed())) {
              cursor.close();
          }
      }
      return news;
  }

  public static long getLatestStamp(Context context, int catId)
  {
      long stamp = 0;
      Cursor cursor = null;
      ContentResolver contentResolver = context.getContentResolver();
      try {
          cursor = contentResolver.query(ProviderContract.NEWS_URI, ProviderContract.NEWS_COLUMNS,
                  "categoryid == " + catId, null, "stamp desc");
          // Index 12 of NEWS_COLUMNS is the same column loadNewsPage stores with setStamp. The
          // method returns 0 when the category is empty.
          if (cursor.moveToFirst())
              stamp = cursor.getLong(12);
      } catch (Exception e) {
          // A failed query also leaves 0, which a caller cannot tell apart from an empty category.
          e.printStackTrace();
      } finally {
          if ((cursor != null) && (!cursor.isClosed())) {
              cursor.close();
          }
      }

      return stamp;
  }

  /**
   * Uses the same descending query as getLatestStamp but moves to the last row, so it reads the
   * smallest stamp. For example, stamps 300, 200 and 100 give 100. An empty category or a failed
   * query gives 0.
   */
  public static long getEarliestStamp(Context context, int catId)
  {
      long stamp = 0;
      Cursor cursor = null;
      ContentResolver contentResolver = context.getContentResolver();
      try {
          cursor = contentResolver.query(ProviderContract.NEWS_URI, ProviderContract.NEWS_COLUMNS, "categoryid == " + catId, null, "stamp desc");
          if (cursor.moveToLast())
              stamp = cursor.getLong(12);
      } catch (Exception e) {
          e.printStackTrace();
      } finally {
          if ((cursor != null) && (!cursor.isClosed())) {
              cursor.close();
          }
      }

      return stamp;
  }

  /**
   * A missing key or a value of the wrong type throws inside the loop. The catch sits outside the
   * loop, so items after the bad one are not processed, while rows already inserted stay.
   */
  public static void saveNewsList(Context context, JSONArray newsList)
  {
      int serviceId;
      long newsId;
      int extraAppId;
      int categoryId;
      String title;
      String summary;
      String content;
      String site;
      String wapUrl;
      String appOpenUrl;
      String publishTime;
      long stamp;
      String imageUrl;
      String imageLocalUrl;
      long newsIdInDb;
      // One ContentValues object serves all items. Each item overwrites the same thirteen keys
      // before the existence check, and _id and imagelocalurl are put only for items that get
      // inserted.
      ContentValues values = new ContentValues();
      if (newsList != null) {
          try {
              int arrLen = newsList.length();
              JSONObject newsObj;
              for (int i = 0; i < arrLen; i++) {
                  newsObj = newsList.getJSONObject(i);
                  serviceId = newsObj.getInt("id");
                  // Read as a long and stored as its decimal string, the same form passed to
                  // isNewsExisting.
                  newsId = newsObj.getLong("newsid");
                  extraAppId = newsObj.getInt("extraappid");
                  categoryId = newsObj.getInt("categoryid");
                  title = newsObj.getString("title");
                  summary = newsObj.getString("summary");
                  content = newsObj.getString("content");
                  site = newsObj.getString("site");
                  wapUrl = newsObj.getString("wapurl");
                  appOpenUrl = newsObj.getString("appopenurl");
                  publishTime = newsObj.getString("publishtime");
                  stamp = newsObj.getLong("stamp");
                  imageUrl = newsObj.getString("imageurl");
                  values.put("serviceid", Integer.valueOf(serviceId));
                  values.put("newsid", String.valueOf(newsId));
                  values.put("extraappid", Integer.valueOf(extraAppId));
                  values.put("categoryid", Integer.valueOf(categoryId));
                  values.put("title", title);
                  values.put("summary", summary);
                  values.put("content", content);
                  values.put("site", site);
                  values.put("wapurl", wapUrl);
                  values.put("appopenurl", appOpenUrl);
                  values.put("publishtime", publishTime);
                  values.put("stamp", Long.valueOf(stamp));
                  values.put("imageurl", imageUrl);
                  // The lookup matches on newsid or title, so an item sharing either one with a
                  // stored row is not inserted.
                  if (!isNewsExisting(context, String.valueOf(newsId), title)) {
                      // The _id comes from a counter kept by NewsAppUtils, not from the provider.
                      // If the stored maximum is 41, this row gets 42, and 42 is saved back before
                      // the insert runs.
                      newsIdInDb = 1 + NewsAppUtils.getLocalMaxNewsId(context);
                      NewsAppUtils.setLocalMaxNewsId(context, newsIdInDb);
                      imageLocalUrl = "";
                      if ((imageUrl != null) && (!imageUrl.equals("")))
                          imageLocalUrl = new StringBuilder(String.valueOf(imageUrl.hashCode())).append(NewsAppUtils.blank).toString();

                      values.put("_id", Long.valueOf(newsIdInDb));
                      values.put("imagelocalurl", imageLocalUrl);
                      context.getContentResolver().insert(ProviderContract.NEWS_URI, values);

                      // The loader is started only for items that have an image URL, using the
                      // same local name stored in imagelocalurl.
                      if (!imageLocalUrl.equals(""))
                          NewsApplication.imageLoader.load(false, NewsAppUtils.imageCachePath, imageLocalUrl, imageUrl, null);

                  }
              }
          } catch (Exception e) {
              e.printStackTrace();
          }
      }
  }

  /**
   * Parses a different feed shape: a string id, "src" as the site, "timestamp" in seconds and
   * "content" as an array. The category comes from the argument instead of each item. A null or
   * empty array does nothing.
   */
  public static void saveCategoryNewsList(Context context, JSONArray newsList, int categoryId)
  {
      String title;
      String imageUrl;
      String site;
      String wapUrl;
      String publishTime;
      String summary;
      String imageLocalUrl;
      JSONArray contentList;
      if ((newsList != null) && (newsList.length() > 0)) {
          ContentValues values = new ContentValues();
          try {
              int arrLen = newsList.length();
              JSONObject newsObj;
              for (int i = 0; i < arrLen; i++) {
                  newsObj = newsList.getJSONObject(i);
                  String newsId = newsObj.getString("id");
                  title = newsObj.getString("title");
                  site = newsObj.getString("src");

                  // Falls back to the generic thumbnails when the qqnews ones are missing
                  try {
                      JSONObject thumb = newsObj.getJSONObject("thumbnails_qqnews");
                      imageUrl = thumb.getString("qqnews_thu_big");
                      // The value is discarded; the call matters only because it throws when the
                      // key is missing, which also sends the item to the fallback. If "thumbnails"
                      // or its keys are missing as well, the exception reaches the outer catch and
                      // no later item is saved.
                      thumb.getString("qqnews_thu");
                  } catch (Exception e) {
                      JSONObject thumb = newsObj.getJSONObject("thumbnails");
                      imageUrl = thumb.getString("thu_big");
                      thumb.getString("thu");
                  }

                  long stamp = newsObj.getLong("timestamp");
                  // The timestamp is in seconds and Date expects milliseconds, so 1 becomes 1000
                  // ms. The stored stamp keeps the seconds value.
                  Date date = new Date(stamp * 1000);
                  // Formats with the device's default time zone and locale, so the same timestamp
                  // can produce different publishtime text on different devices.
                  DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                  publishTime = df.format(date);

                  wapUrl = newsObj.getString("url");
                  summary = newsObj.getString("abstract");
                  contentList = newsObj.getJSONArray("content");

                  // Cleared for each item so that no key set for an earlier item carries over.
                  values.clear();
                  values.put("newsid", newsId);
                  // AppDao supplies a separate extraappid for each item, in place of a value from
                  // the feed.
                  values.put("extraappid", Integer.valueOf(AppDao.getRandomAppId(context)));
                  values.put("categoryid", Integer.valueOf(categoryId));
                  values.put("title", title);
                  values.put("summary", summary);
                  // The content array is stored as its JSON text, which the read methods return
                  // unchanged in setContent.
                  values.put("content", contentList.toString());
                  values.put("site", site);
                  values.put("wapurl", wapUrl);
                  values.put("appopenurl", "");
                  values.put("publishtime", publishTime);
                  values.put("stamp", Long.valueOf(stamp));
                  values.put("imageurl", imageUrl);

                  // The same newsid-or-title duplicate rule and counter-based _id as saveNewsList
                  // apply here.
                  if (!isNewsExisting(context, newsId, title)) {
                      long newsIdInDb = 1 + NewsAppUtils.getLocalMaxNewsId(context);
                      NewsAppUtils.setLocalMaxNewsId(context, newsIdInDb);
                      values.put("_id", Long.valueOf(newsIdInDb));
                      imageLocalUrl = "";
                      if ((imageUrl != null) && (!imageUrl.equals("")))
                          imageLocalUrl = new StringBuilder(String.valueOf(imageUrl.hashCode())).append(NewsAppUtils.blank).toString();

                      values.put("imagelocalurl", imageLocalUrl);
                      context.getContentResolver().insert(ProviderContract.NEWS_URI, values);
                      // Called for every inserted item, including ones whose imageLocalUrl is "".
                      NewsApplication.imageLoader.load(false, NewsAppUtils.imageCachePath, imageLocalUrl, imageUrl, null);
                  }
              }
          } catch (Exception e) {
              e.printStackTrace();
          }
      }
  }

  /**
   * Deletes every row. Then, only if at least one row was removed and external storage is mounted,
   * it deletes the directory formed from the storage root plus imageCachePath. It uses
   * File.delete, which removes a directory only when it is empty.
   */
  public static void clearNews(Context context)
  {
    try
    {
      int deleted = context.getContentResolver().delete(ProviderContract.NEWS_URI, null, null);
      if ((deleted > 0) && (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)))
      {
        String cachePath = new StringBuilder(Environment.getExternalStorageDirectory().toString()).append(NewsAppUtils.imageCachePath).toString();
        File cacheDir = new File(cachePath);
        if (cacheDir.exists())
          cacheDir.delete();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Removes the cache directory recursively under NewsAppUtils.getExternalStorageDir without
   * touching any rows and without a mount check; any exception is only printed.
   */
  public static void clearImageCache()
  {
    try
    {
      String cachePath = new StringBuilder(String.valueOf(NewsAppUtils.getExternalStorageDir())).append(NewsAppUtils.imageCachePath).toString();
      File cacheDir = new File(cachePath);
      NewsAppUtils.deleteRecursively(cacheDir);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The comparison is strict, so rows whose stamp equals the argument are kept.
   */
  public static void deleteNewsOlderThan(Context context, long stamp)
  {
      Cursor cursor = null;
      ContentResolver contentResolver = null;
      int deleted;
      try {
          contentResolver = context.getContentResolver();
          // The stamp is passed as a bound selection argument; the delete below uses the same
          // clause so that it removes the rows scanned here.
          cursor = contentResolver.query(ProviderContract.NEWS_URI, null, "stamp<?", new String[]{String.valueOf(stamp)}, null);
          // Files go first because their names are read from the rows; deleting the rows first
          // would lose them.
          if (cursor.moveToFirst()) {
              do {
                  // With a null projection, index 14 is read as the local image name and index 0
                  // as the row id.
                  String imageLocalUrl = cursor.getString(14);
                  // Each row also owns a folder named after its id, so id 42 gives "42_floder"
                  // under the cache path.
                  String folderName = new StringBuilder(String.valueOf(cursor.getInt(0))).append("_floder").toString();
                  // When storage is not mounted the files are skipped, but the rows are still
                  // deleted below.
                  if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                      StringBuilder imagePathBuilder = new StringBuilder(Environment.getExternalStorageDirectory().toString());
                      StringBuilder folderPathBuilder = new StringBuilder(Environment.getExternalStorageDirectory().toString());
                      imagePathBuilder.append(NewsAppUtils.imageCachePath);
                      folderPathBuilder.append(NewsAppUtils.imageCachePath);
                      if ((imageLocalUrl != null) && (!imageLocalUrl.equals(""))) {
                          imagePathBuilder.append(imageLocalUrl);
                          NewsAppUtils.deleteRecursively(new File(imagePathBuilder.toString()));
                      }

                      folderPathBuilder.append(folderName);
                      NewsAppUtils.deleteRecursively(new File(folderPathBuilder.toString()));
                  }
              } while (cursor.moveToNext());
          }

          deleted = contentResolver.delete(ProviderContract.NEWS_URI, "stamp<?", new String[] { String.valueOf(stamp) });
          // The broadcast goes out only when at least one row was actually removed.
          if (deleted > 0)
              context.sendBroadcast(new Intent("com.eltavo.freeme.information.INFORMATION_ACTION_REMOVE_NOEXIST_NEWS"));

      } catch (Exception e) {
          e.printStackTrace();
      } finally {
          if ((cursor != null) && (!cursor.isClosed()))
              cursor.close();
      }
  }

  // A failed lookup counts as existing, so nothing gets inserted then
  private static boolean isNewsExisting(Context context, String newsId, String title)
  {
      boolean result = true;
      Cursor cursor = null;
      // Holding queryLock keeps concurrent duplicate lookups from running at the same time, but
      // the caller's insert happens after the lock is released.
      synchronized (queryLock) {
          try {
              // Both values are bound as selection arguments, so a quote in a title does not
              // change the clause, and a match on either column counts as existing.
              cursor = context.getContentResolver().query(ProviderContract.NEWS_URI, null, "newsid=? OR title=?", new String[]{newsId, title}, null);
              int countNum = cursor.getCount();
              result = countNum > 0;
          } catch (Exception e) {
              e.printStackTrace();
          } finally {
              if ((cursor != null) && (!cursor.isClosed())) {
                  cursor.close();
              }
          }
          return result;
      }
  }
}
