/*
 * Stores weather rows in a local SQLite database and shares them through the ContentProvider
 * interface under the authority com.eltavo.freeme.weather. A static UriMatcher turns each request
 * URI into a code: 3 for the whole weather table and 4 for one row, whose id is the second path
 * segment. Each of query, getType, insert, delete and update switches on that code to pick a table
 * and, for row URIs, to add an _id condition. The helper built in onCreate opens the database only
 * when an operation first asks for it. Writes then notify the content resolver, so cursors
 * returned by query can refresh.
 */
package com.eltavo.freeme.Provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class WeatherProvider extends ContentProvider {
    private static final UriMatcher uriMatcher;

    static {
        // Unregistered URIs match NO_MATCH (-1), which reaches the default branch in getType,
        // insert, delete and update.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The bare "weather" path maps to code 3, which stands for every row of the table.
        uriMatcher.addURI("com.eltavo.freeme.weather", "weather",
                3);
        // The "#" wildcard matches only a numeric segment, so weather/12 yields 4 while
        // weather/abc yields NO_MATCH.
        uriMatcher.addURI("com.eltavo.freeme.weather", "weather/#",
                4);
    }

    /**
     * Creates weather.db and rebuilds it whenever the schema version changes.
     */
    private static final class WeatherDatabaseHelper extends SQLiteOpenHelper {

        public WeatherDatabaseHelper(Context context) {
            // A database stored with a version below 15 runs onUpgrade the first time it is
            // opened.
            super(context, "weather.db", null, 15);
        }

        public final void onCreate(SQLiteDatabase db) {
            try {
                // "if not exists" keeps this statement harmless when onUpgrade calls onCreate
                // after dropping the table.
                db.execSQL("create table if not exists weather(_id integer primary key,code integer,city text,wind text, description text, comment text, curtemp text, curair text, curhumidity text, bg text, icon2 text, weatherdate text, temprange text, timestamp text,dayofweek text);");
            } catch (Exception e) {
                // The failure is only printed, not rethrown, so opening the database carries on.
                e.printStackTrace();
            }
        }

        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade discards every stored row instead of migrating it, and the table comes
            // back empty.
            db.execSQL("drop table if exists weather");
            onCreate(db);
        }
    }

    private SQLiteOpenHelper dbHelper;

    /**
     * Only the helper is built here; the database file is opened on the first read or write.
     */
    public boolean onCreate() {
        dbHelper = new WeatherDatabaseHelper(getContext());
        return true;
    }


    /**
     * SQLiteQueryBuilder ANDs any appendWhere condition with the caller's selection. For example,
     * .../weather/7 has the path segments ["weather", "7"], so get(1) is "7" and the query is
     * restricted to _id = 7 plus the selection.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case 1:
                builder.setTables("city");
                break;

            case 2:
                builder.setTables("city");
                builder.appendWhere("_id = " + uri.getPathSegments().get(1));
                break;

            case 3:
                builder.setTables("weather");
                break;

            case 4:
                builder.setTables("weather");
                builder.appendWhere("_id = " + uri.getPathSegments().get(1));
                break;
        }

        // Grouping and having are not supported, so both are passed as null.
        Cursor c = builder.query(dbHelper.getReadableDatabase(), projection, selection,
                selectionArgs, null, null, sortOrder);
        if (c == null) {
            Log.i("WeatherProvider", uri + " query failed");
        } else {
            // Registering the request URI lets this cursor be refreshed when insert, delete or
            // update calls notifyChange on a matching URI.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }


    /**
     * Returns a "dir" MIME type for table URIs and an "item" type for single-row URIs, so callers
     * can tell how many rows to expect.
     */
    public String getType(Uri uri) 
    {
    	Log.v("gjq", "getType");
        String type;
        switch (uriMatcher.match(uri))
        {
            case 1:
                type = "vnd.android.cursor.dir/city";
                break;
            case 2:
                type = "vnd.android.cursor.item/city";
                break;
            case 3:
                type = "vnd.android.cursor.dir/weather";
                break;
            case 4:
                type = "vnd.android.cursor.item/weather";
                break;
            default: 
                throw new IllegalArgumentException("Unkown uri: " + uri);
        }
        
        return type;
    }
    
    /**
     * Table and row URIs both insert into the same table. The new row id is appended to the
     * request URI, so an insert through .../weather that gets id 5 returns .../weather/5.
     */
    public Uri insert(Uri uri, ContentValues initialValues) 
    {
        ContentValues values = new ContentValues(initialValues);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri insertUri = null;
        long rowId = 0;
        switch (uriMatcher.match(uri)) {
            default:
                throw new IllegalArgumentException("Unkown uri: " + uri);
                
            case 1:
                rowId = db.insert("city", "", values);
                if (rowId < 0) {
                    throw new IllegalArgumentException("Failed to insert " + uri);
                }
                insertUri = ContentUris.withAppendedId(uri, rowId);
                break;
                
            case 2:
                rowId = db.insert("city", "", values);
                if (rowId < 0) {
                    throw new IllegalArgumentException("Failed to insert " + uri);
                }
                
                insertUri = ContentUris.withAppendedId(uri, rowId);
                break;
                
            case 3:
                rowId = db.insert("weather", "", values);
                // SQLiteDatabase.insert returns -1 on failure, which is turned into an exception
                // here.
                if (rowId < 0) {
                    throw new IllegalArgumentException("Failed to insert " + uri);
                }
                
                insertUri = ContentUris.withAppendedId(uri, rowId);
                break;
                
            case 4:
                rowId = db.insert("weather", "", values);
                if (rowId < 0) {
                    throw new IllegalArgumentException("Failed to insert " + uri);
                }
                
                insertUri = ContentUris.withAppendedId(uri, rowId);
                break;
        }
            
        // Observers are notified with the new row's URI, not the request URI.
        getContext().getContentResolver().notifyChange(insertUri, null);
        return insertUri;
    }
    
    /**
     * Returns the number of rows removed. For a row URI, Long.parseLong is safe because the "#"
     * pattern only matched digits.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) 
    {
        
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            default:
                throw new IllegalArgumentException("Cannot delete uri : " + uri);
                
            case 1:
                count = db.delete("city", selection, selectionArgs);
                break;
            case 2:
                long id = Long.parseLong(uri.getPathSegments().get(1));
                selection = TextUtils.isEmpty(selection) ? " _id = " + id : " _id = " + id + " and (" + selection + " )";
                count = db.delete("city", selection, selectionArgs);
                break;
            case 3:
                // A null selection passed to SQLiteDatabase.delete removes every row in the table.
                count = db.delete("weather", selection, selectionArgs);
                break;
            case 4:
                long id3 = Long.parseLong(uri.getPathSegments().get(1));
                // With id 7 and the selection "code = ?", the final clause is " _id = 7 and (code
                // = ? )". The parentheses keep an OR in the caller's selection from escaping the
                // id limit.
                selection = TextUtils.isEmpty(selection) ? " _id = " + id3 : " _id = " + id3 + " and (" + selection + " )";
                count = db.delete("weather", selection, selectionArgs);
                break;
        }

        // The notification is sent even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
    
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) 
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                count = db.update("city", values, "_id = " + Long.parseLong(uri.getPathSegments().get(1)), selectionArgs);
                break;
                
            case 2:
                count = db.update("city", values, "_id = " + Long.parseLong(uri.getPathSegments().get(1)), selectionArgs);
                break;
                
            case 3:
                // The caller's selection is used unchanged, and a null selection updates every
                // row.
                count = db.update("weather", values, selection, selectionArgs);
                break;
                
            case 4:
                // As in delete, the path id is ANDed with any caller selection.
                long id4 = Long.parseLong(uri.getPathSegments().get(1));
                selection = TextUtils.isEmpty(selection) ? " _id = " + id4 : " _id = " + id4 + " and (" + selection + " )";
                count = db.update("weather", values, selection, selectionArgs);
                break;
                
            default:
                throw new IllegalArgumentException("cannot update this uri " + uri);
        }
        
        // As in delete, the request URI is notified whatever count is.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
