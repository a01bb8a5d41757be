/*
 * Checks the app's content provider through a ContentResolver on the Robolectric application. The
 * tests cover the rows seeded into each table, how a row inserted without an id is reached through
 * the returned URI, how an item URI combines with a caller's selection, and how the weather
 * database takes an older schema. All state is read through ProviderContract and WeatherDb URIs,
 * mostly with the count helper.
 */
package com.eltavo.freeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;


import com.eltavo.freeme.common.ProviderContract;
import com.eltavo.freeme.common.WeatherDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * Queries with a raw where clause and no arguments, returns the row count and closes the
     * cursor before returning; a null cursor would throw here.
     */
    private int count(Context context, android.net.Uri uri, String where) {
        Cursor c = context.getContentResolver().query(uri, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void providerCreatesAndSeedsItsTables() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(6, count(context, ProviderContract.TYPES_URI, null));
        // Six categories are seeded and exactly one starts checked.
        assertEquals(1, count(context, ProviderContract.TYPES_URI, "ischecked == 1"));
        assertEquals(2, count(context, ProviderContract.SOURCE_URI, null));
        assertEquals(5, count(context, ProviderContract.SOURCE_INF_ADDRESS_URI, "status == 1"));
        assertEquals(0, count(context, ProviderContract.NEWS_URI, null));
        // search is seeded from R.array.predefined_nearby_default, a row per triple, with the logo
        // of the named drawable
        String[] items = context.getResources().getStringArray(R.array.predefined_nearby_default);
        // The array holds name triples, so its length divided by three is the number of seeded
        // rows.
        assertEquals(items.length / 3, count(context, ProviderContract.SEARCH_URI, null));
        // These two names cover both outcomes: one row gets a logo, the other keeps a null logo.
        assertEquals(1, count(context, ProviderContract.SEARCH_URI, "name = '美食' AND logo IS NOT NULL"));
        assertEquals(1, count(context, ProviderContract.SEARCH_URI, "name = '银行' AND logo IS NULL"));
    }

    @Test
    public void rowsInsertedWithoutAnIdAreFoundByTheirUriAndItemUpdatesKeepTheCallersCondition() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", "没有编号的新闻");
        // No _id is put, yet the returned URI must address the new row.
        Uri row = resolver.insert(ProviderContract.NEWS_URI, values);
        Cursor c = resolver.query(row, new String[] {"title"}, null, null, null);
        assertEquals(1, c.getCount());
        c.close();

        // an item update whose condition does not hold changes nothing
        Uri hot = ContentUris.withAppendedId(ProviderContract.TYPES_URI, 1);
        values = new ContentValues();
        values.put("ischecked", 0);
        // Item 1 is 热门, so a condition naming 科技 matches nothing and 0 rows change; naming 热门
        // changes 1 row, which shows both the id and the selection are applied.
        assertEquals(0, resolver.update(hot, values, "name = ?", new String[] {"科技"}));
        assertEquals(1, count(RuntimeEnvironment.getApplication(), hot, "ischecked == 1"));
        assertEquals(1, resolver.update(hot, values, "name = ?", new String[] {"热门"}));
        assertEquals(0, count(RuntimeEnvironment.getApplication(), hot, "ischecked == 1"));
    }

    private static ContentValues weather(String city, String temp) {
        ContentValues values = new ContentValues();
        values.put("city", city);
        values.put("curtemp", temp);
        return values;
    }

    @Test
    public void weatherTableSurvivesAnUpgradeAndUpdatesByDirectoryOrRowWithASelection() {
        Context context = RuntimeEnvironment.getApplication();
        // a database of the previous version, as an installed older release left it
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("weather.db"), null);
        old.execSQL("create table weather(_id integer primary key, city text)");
        old.setVersion(14);
        old.close();
        ContentResolver resolver = context.getContentResolver();
        Uri first = resolver.insert(WeatherDb.WEATHER_URI, weather("北京", "1℃"));
        resolver.insert(WeatherDb.WEATHER_URI, weather("上海", "9℃"));
        // Notifications so far come from the two inserts; the final check looks only at those that
        // came after.
        int inserted = shadowOf(resolver).getNotifiedUris().size();

        // Directory URI with a selection: only the 上海 row changes.
        assertEquals(1, resolver.update(WeatherDb.WEATHER_URI, weather("上海", "10℃"), "city = ?", new String[] {"上海"}));
        // The 北京 row's URI with a condition for 上海: id and condition cannot both hold, so nothing
        // changes.
        assertEquals(0, resolver.update(first, weather("北京", "2℃"), "city = ?", new String[] {"上海"}));
        assertEquals(1, resolver.update(first, weather("北京", "3℃"), "city = ?", new String[] {"北京"}));
        // Sorted by _id, the first row is 北京 at 3℃ and the second 上海 at 10℃, so the update that
        // matched nothing left no trace.
        Cursor c = resolver.query(WeatherDb.WEATHER_URI, new String[] {"curtemp"}, null, null, "_id");
        c.moveToFirst();
        assertEquals("3℃", c.getString(0));
        c.moveToNext();
        assertEquals("10℃", c.getString(0));
        c.close();
        // each update is told to the cursors on its address
        assertTrue(shadowOf(resolver).getNotifiedUris().subList(inserted, shadowOf(resolver).getNotifiedUris().size())
                .stream().anyMatch(n -> n.uri.equals(first)));
    }
}
