/*
 * Keeps news categories in a content-provider table and, for each hidden category, the title, id,
 * stamp and thumbnail of its latest article. The query helpers read rows from
 * ProviderContract.TYPES_URI filtered by the checked and hidden flags. saveCategories upserts rows
 * from a JSON array, and saveNewsArticle fills in the article fields. syncNewsInBackground and
 * refreshNewsThumbnails both take ids from getHiddenIds, look up each category's latest article in
 * NewsDatabase and pass it to saveNewsArticle; the background path first fetches from a loader
 * when nothing is stored, then sends a refresh broadcast. A types version integer is kept in
 * shared preferences.
 */
package com.eltavo.freeme.news.cache;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.eltavo.freeme.common.NewsAppUtils;
import com.eltavo.freeme.common.ProviderContract;
import com.eltavo.freeme.ImageLoader;
import com.eltavo.freeme.SelfServiceLoader;
import com.eltavo.freeme.TencentNewsLoader;
import com.eltavo.freeme.information.news.ArticleInfo;
import com.eltavo.freeme.information.news.NewsDatabase;
import com.eltavo.freeme.stamp.StampDao;
import com.eltavo.freeme.stamp.StampInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NewsCache {

    /**
     * Holds the last sync thread started, so that a new one starts only when none exists or the
     * previous one has finished.
     */
    private static Thread syncThread = null;

    /**
     * Hidden categories (isHidden == 1) with all columns. Returns null when no row matches. If a
     * read throws, it returns the rows read so far. Name and news title are never null here.
     */
    public static ArrayList<NewsCategory> loadHiddenCategories(final Context context) {
        Cursor c = null;
        ArrayList<NewsCategory> list = new ArrayList<NewsCategory>();

        try {
            // If the resolver returns a null cursor, moveToFirst throws, the catch logs it, and
            // the method returns the empty list rather than null.
            c = context.getContentResolver().query(ProviderContract.TYPES_URI,
                    ProviderContract.TYPES_COLUMNS, "isHidden == 1", null, null);

            // Columns are read by position, so TYPES_COLUMNS must list id, name, checked, hidden,
            // thumb, news id, news title and update time in that order.
            if (c.moveToFirst()) {
                do {
                    NewsCategory category = new NewsCategory();
                    category.setId(c.getInt(0));
                    String value = c.getString(1);
                    if (value == null) {
                        value = "";
                    }
                    category.setName(value);
                    category.setChecked(c.getInt(2));
                    category.setHidden(c.getInt(3));
                    category.setThumb(c.getBlob(4));
                    category.setNewsId(c.getLong(5));
                    value = c.getString(6);
                    if (value == null) {
                        value = "";
                    }
                    category.setNewsTitle(value);
                    category.setUpdateTime(c.getLong(7));
                    list.add(category);
                } while (c.moveToNext());
                // Returning here still runs the finally block, so the cursor is closed on every
                // path.
                return list;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return list;
    }

    /**
     * One category by _id, or null when no row matches or the query fails. Unlike
     * loadHiddenCategories, the news title is stored as read and may be null.
     */
    public static NewsCategory loadCategory(final Context context, final int id) {
        NewsCategory category = null;
        Cursor c = null;

        try {
            // The id is an int, so the selection is always a plain number such as "_id == 7"; only
            // the first matching row is read.
            c = context.getContentResolver()
                    .query(ProviderContract.TYPES_URI, ProviderContract.TYPES_COLUMNS,
                            "_id == " + id, null, null);

            if (c.moveToFirst()) {
                category = new NewsCategory();
                category.setId(c.getInt(0));
                String value = c.getString(1);
                if (value == null) {
                    value = "";
                }
                category.setName(value);
                category.setChecked(c.getInt(2));
                category.setHidden(c.getInt(3));
                category.setThumb(c.getBlob(4));
                category.setNewsId(c.getLong(5));
                category.setNewsTitle(c.getString(6));
                category.setUpdateTime(c.getLong(7));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return category;
    }

    /**
     * Returns the _id (column 0) of every category that is both checked and hidden, in cursor
     * order. The list is empty when nothing matches or the query fails.
     */
    public static ArrayList<Integer> getCheckedHiddenIds(final Context context) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        Cursor c = null;

        try {
            c = context.getContentResolver().query(ProviderContract.TYPES_URI,
                    ProviderContract.TYPES_COLUMNS,
                    "ischecked==1 AND ishidden == 1", null,
                    null);

            if (c.moveToFirst()) {
                do {
                    list.add(c.getInt(0));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Builds an SQL selection over categoryid from the checked-and-hidden rows: ids 3 and 5 give
     * "categoryid == 3 OR categoryid == 5". If nothing matches or the query fails, the initial
     * empty value is returned unchanged.
     */
    public static String buildCheckedCategoryWhere(Context context) {
        String value = "";
        Cursor c = null;

        try {
            c = context.getContentResolver().query(ProviderContract.TYPES_URI,
                    ProviderContract.TYPES_COLUMNS,
                    "ischecked == 1 AND isHidden == 1", null, null);

            if (c.moveToFirst()) {
                do {
                    // The first id starts the string and later ids are appended after OR, so the
                    // result never begins with OR.
                    value = value.equals("") ? "categoryid == " + c.getInt(0) : value
                            + " OR categoryid == "
                            + c.getInt(0);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return value;
    }

    /**
     * Ids of all hidden categories, whether checked or not. Both the background sync and
     * refreshNewsThumbnails iterate over this list. It is empty when nothing matches or the query
     * fails.
     */
    public static ArrayList<Integer> getHiddenIds(final Context context) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        Cursor c = null;

        try {
            c = context.getContentResolver().query(ProviderContract.TYPES_URI,
                    ProviderContract.TYPES_COLUMNS, "ishidden == 1", null, null);

            if (c.moveToFirst()) {
                do {
                    list.add(c.getInt(0));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Upserts each JSON entry's id, name and status into the types table, storing status as
     * isHidden. It updates the row's URI first and inserts only when no row was updated. A null
     * array does nothing; a malformed entry stops the loop, and earlier entries stay saved.
     */
    public static void saveCategories(final Context context, final JSONArray array) {
        if (array != null) {
            try {
                final int count = array.length();
                // A single ContentValues is reused across iterations; every iteration puts the
                // same three keys, so no value is left over from a previous entry.
                ContentValues values = new ContentValues();

                for (int i = 0; i < count; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    int id = obj.getInt("id");
                    String name = obj.getString("name");
                    int status = obj.getInt("status");

                    values.put("_id", id);
                    values.put("name", name);
                    values.put("isHidden", status);
                    if (context.getContentResolver().update(
                            ContentUris.withAppendedId(ProviderContract.TYPES_URI, id), values,
                            null, null) <= 0) {
                        context.getContentResolver().insert(ProviderContract.TYPES_URI, values);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the latest-article fields (title, id, stamp and thumbnail) onto category row id. Null
     * info clears them: empty title, zero id and stamp, and an empty thumbnail.
     */
    public static void saveNewsArticle(final Context context, final int id,
            final ArticleInfo info) {
        ContentValues values = new ContentValues();

        if (info != null) {
            values.put("news_title", info.getTitle());
            values.put("news_id", info.getId());
            values.put("news_stamp", info.getStamp());

            StringBuilder path = new StringBuilder();
            // The image path is the external storage dir, then the image cache path, then the
            // image name.
            path.append(NewsAppUtils.getExternalStorageDir())
                    .append(NewsAppUtils.imageCachePath)
                    .append(info.getImageName());
            File file = new File(path.toString());
            ByteArrayOutputStream bo = new ByteArrayOutputStream();

            // A missing file, a thrown exception or a null thumbnail each store an empty byte
            // array, so news_thumb is always written.
            if (file.exists()) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(path.toString());
                    Bitmap thumb = ImageLoader.makeThumbnail(context, bitmap);

                    if (thumb != null) {
                        // PNG is lossless, so the quality value 100 has no effect; the compressed
                        // bytes become the stored thumbnail.
                        thumb.compress(Bitmap.CompressFormat.PNG, 100, bo);
                        values.put("news_thumb", bo.toByteArray());
                    } else {
                        values.put("news_thumb", new byte[0]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    values.put("news_thumb", new byte[0]);
                }
            } else {
                values.put("news_thumb", new byte[0]);
            }
            context.getContentResolver().update(ContentUris.withAppendedId(ProviderContract.TYPES_URI, id),
                    values, null, null);
        } else {
            values.put("news_title", "");
            values.put("news_id", 0);
            values.put("news_stamp", 0);
            values.put("news_thumb", new byte[0]);
            context.getContentResolver().update(ContentUris.withAppendedId(ProviderContract.TYPES_URI, id),
                    values, null, null);
        }
    }

    /**
     * Runs at most one sync thread at a time from this method. A call made while the previous
     * thread is alive returns without doing anything.
     */
    public static void syncNewsInBackground(final Context context) {
        if (syncThread == null || !syncThread.isAlive()) {
            syncThread = new Thread() {

                @Override
                public final void run() {
                    ArrayList<Integer> ids = getHiddenIds(context);
                    int size = ids.size();
                    for (int i = 0; i < size; i++) {
                        int id = ids.get(i);
                        // ids.get(i) is the same value as id.
                        ArticleInfo info = NewsDatabase.getLatestNewsByCategory(context, ids.get(i));

                        if (info != null) {
                            saveNewsArticle(context, id, info);
                        } else {
                            // Nothing cached yet: try the service first, then the stamp-based loader
                            int status = new SelfServiceLoader(context).loadServiceNews(0,
                                    NewsAppUtils.currentTimeSeconds(),
                                    id, NewsAppUtils.collectionOneUrl);
                            // Status 1 is treated as success. The database is read again, and the
                            // row is saved only if an article is now there. After the stamp-based
                            // loader the database is read again too.
                            if (1 == status) {
                                info = NewsDatabase.getLatestNewsByCategory(context, id);
                                if (info != null) {
                                    saveNewsArticle(context, id, info);
                                }
                            } else {
                                // The stamp-based loader gets the currently active stamps. The
                                // result of the reread is saved even when it is null, which clears
                                // that category's article fields.
                                ArrayList<StampInfo> stamps = StampDao.getActiveStamps(context);
                                new TencentNewsLoader(context).loadNewsForCategory(
                                        1,
                                        0, NewsAppUtils.currentTimeSeconds(), id, stamps);
                                info = NewsDatabase.getLatestNewsByCategory(context, id);
                                saveNewsArticle(context, id, info);
                            }
                        }
                    }
                    // Sent once, only after every hidden category has been processed.
                    Intent intent = new Intent();
                    intent.setAction("com.eltavo.freeme.subscribe.SUBSCRIBE_ACTION_FRESH");
                    context.sendBroadcast(intent);
                }
            };
            syncThread.start();
        }
    }

    /**
     * Rewrites the article fields of each hidden category from NewsDatabase without fetching
     * anything. A category with no stored article gets its fields cleared. Provider access and
     * bitmap decoding run on the caller's thread.
     */
    public static void refreshNewsThumbnails(final Context context) {
        ArrayList<Integer> ids = NewsCache.getHiddenIds(context);
        int size = ids.size();
        for (int i = 0; i < size; i++) {
            int id = ids.get(i);
            ArticleInfo info = NewsDatabase.getLatestNewsByCategory(context, id);
            saveNewsArticle(context, id, info);
        }
    }

    /**
     * commit writes synchronously before returning.
     */
    public static void setTypesVersion(final Context context, final int version) {
        // Stored under the key typesversion in the NewsAppUtils preferences file, which is the
        // same file and key getTypesVersion reads.
        SharedPreferences preferences = context.getSharedPreferences("NewsAppUtils", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("typesversion", version);
        editor.commit();
    }

    public static int getTypesVersion(final Context context) {
        SharedPreferences preferences = context.getSharedPreferences("NewsAppUtils", Context.MODE_PRIVATE);
        // Returns 0 when no version has been stored yet.
        return preferences.getInt("typesversion", 0);
    }
}
