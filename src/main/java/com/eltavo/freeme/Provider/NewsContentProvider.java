/*
 * Exposes a six-table SQLite database through a content provider. URIs of the form authority/table
 * and authority/table/id are matched in a static UriMatcher to a directory code or an item code.
 * delete, getType, insert, query and update each switch on that code and pick the table from
 * tableNames by index. onCreate only builds the private DatabaseHelper, which creates the tables
 * on first open and seeds four of them when they are empty. Write methods notify the content
 * resolver, so cursors that query registered on those URIs learn of the change.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.eltavo.freeme.R;
import com.eltavo.freeme.common.ProviderContract;
import com.eltavo.freeme.appinfo.AppDao;
import com.eltavo.freeme.information.news.NewsDatabase;
import com.eltavo.freeme.news.cache.NewsCache;
import com.eltavo.freeme.nearby.NearbyDao;

import java.io.ByteArrayOutputStream;

public class NewsContentProvider extends ContentProvider {
	
	/**
	 * Set only in onCreate, so the data methods depend on the provider having been created before
	 * they run.
	 */
	private DatabaseHelper dbHelper;
	
	// table name
	static final String tableNames[] = new String[] {
			"news", "types", "source", "buttonway", "sourceinfaddress", "search"
	};

	// UriMatcher
	private static final UriMatcher uriMatcher;
	/**
	 * Each directory code 0 to 5 equals the index of its table in tableNames, and each item code
	 * adds ten. Reordering tableNames therefore changes which table every URI reaches.
	 */
	private static final int NEWS_DIR = 0;
	private static final int TYPE_DIR = 1;
	private static final int SOURCE_DIR = 2;
	private static final int BUTTON_WAY_DIR = 3;
	private static final int SOURCE_INF_ADDRESS_DIR = 4;
	private static final int SEARCH_DIR = 5;
	private static final int NEWS_ITEM = 10;
	private static final int TYPE_ITEM = 11;
	private static final int SOURCE_ITEM = 12;
	private static final int BUTTON_WAY_ITEM = 13;
	private static final int SOURCE_INF_ADDRESS_ITEM = 14;
	private static final int SEARCH_ITEM = 15;
	static {
		// With NO_MATCH, match returns -1 for any URI not added below, and each switch sends that
		// to its default branch, which throws IllegalArgumentException.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// '#' matches only a path segment made of digits, so news/12 gives NEWS_ITEM and news/abc
		// matches nothing. The authority string repeated on each line must equal the authority of
		// incoming URIs.
		uriMatcher.addURI("com.eltavo.freeme", tableNames[0], NEWS_DIR);
		uriMatcher.addURI("com.eltavo.freeme", tableNames[0] + "/#", NEWS_ITEM);
		uriMatcher.addURI("com.eltavo.freeme", tableNames[1], TYPE_DIR);
		uriMatcher.addURI("com.eltavo.freeme", tableNames[1] + "/#", TYPE_ITEM);
		uriMatcher.addURI("com.eltavo.freeme", tableNames[2], SOURCE_DIR);
		uriMatcher.addURI("com.eltavo.freeme", tableNames[2] + "/#", SOURCE_ITEM);
		uriMatcher.addURI("com.eltavo.freeme", tableNames[3], BUTTON_WAY_DIR);
		uriMatcher.addURI("com.eltavo.freeme", tableNames[3] + "/#", BUTTON_WAY_ITEM);
		uriMatcher.addURI("com.eltavo.freeme", tableNames[4], SOURCE_INF_ADDRESS_DIR);
		uriMatcher.addURI("com.eltavo.freeme", tableNames[4] + "/#", SOURCE_INF_ADDRESS_ITEM);
		uriMatcher.addURI("com.eltavo.freeme", tableNames[5], SEARCH_DIR);
		uriMatcher.addURI("com.eltavo.freeme", tableNames[5] + "/#", SEARCH_ITEM);
	}
	
	/**
	 * Deletes rows from the matched table and returns how many were removed. Directory URIs pass
	 * where and whereArgs through unchanged, so a null where removes every row. Item URIs put an
	 * id filter in front: news/7 with where "stamp<?" becomes "_id=7 AND (stamp<?)". The request
	 * URI is notified afterwards, even when count is zero.
	 */
	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		Log.e("NewsContentProvider", "delete url ==" + url);
		// The first call may create or upgrade the database file, which runs
		// DatabaseHelper.onCreate or onUpgrade before the delete.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		String finalWhere;
		switch (uriMatcher.match(url)) {
		case NEWS_DIR:
			count = db.delete(tableNames[0], where, whereArgs);
			break;
		case TYPE_DIR:
			count = db.delete(tableNames[1], where, whereArgs);
			break;
		case SOURCE_DIR:
			count = db.delete(tableNames[2], where, whereArgs);
			break;
		case BUTTON_WAY_DIR:
			count = db.delete(tableNames[3], where, whereArgs);
			break;
		case SOURCE_INF_ADDRESS_DIR:
			count = db.delete(tableNames[4], where, whereArgs);
			break;
		case SEARCH_DIR:
			count = db.delete(tableNames[5], where, whereArgs);
			break;
		case NEWS_ITEM:
			// Segment 0 is the table name and segment 1 is the id, following the table + "/#"
			// patterns.
			String newsSegment = url.getPathSegments().get(1);
			// rejects ids that do not fit in a long
			Long.parseLong(newsSegment);
			// The parentheses keep an OR inside the caller's clause from escaping the id filter,
			// so at most the one row can match.
			finalWhere = TextUtils.isEmpty(where) ? (BaseColumns._ID + "=" + newsSegment) : (BaseColumns._ID + "=" + newsSegment + " AND (" + where + ")");
			count = db.delete(tableNames[0], finalWhere, whereArgs);
			break;
		case TYPE_ITEM:
			String typeSegment = url.getPathSegments().get(1);
			Long.parseLong(typeSegment);
			finalWhere = TextUtils.isEmpty(where) ? (BaseColumns._ID + "=" + typeSegment) : (BaseColumns._ID + "=" + typeSegment + " AND (" + where + ")");
			count = db.delete(tableNames[1], finalWhere, whereArgs);
			break;
		case SOURCE_ITEM:
			String channelSegment = url.getPathSegments().get(1);
			Long.parseLong(channelSegment);
			finalWhere = TextUtils.isEmpty(where) ? (BaseColumns._ID + "=" + channelSegment) : (BaseColumns._ID + "=" + channelSegment + " AND (" + where + ")");
			count = db.delete(tableNames[2], finalWhere, whereArgs);
			break;
		case BUTTON_WAY_ITEM:
			String buttonwaySegment = url.getPathSegments().get(1);
			Long.parseLong(buttonwaySegment);
			finalWhere = TextUtils.isEmpty(where) ? (BaseColumns._ID + "=" + buttonwaySegment) : (BaseColumns._ID + "=" + buttonwaySegment + " AND (" + where + ")");
			count = db.delete(tableNames[3], finalWhere, whereArgs);
			break;
		case SOURCE_INF_ADDRESS_ITEM:
			String sourceinfaddressSegment = url.getPathSegments().get(1);
			Long.parseLong(sourceinfaddressSegment);
			finalWhere = TextUtils.isEmpty(where) ? (BaseColumns._ID + "=" + sourceinfaddressSegment) : (BaseColumns._ID + "=" + sourceinfaddressSegment + " AND (" + where + ")");
			count = db.delete(tableNames[4], finalWhere, whereArgs);
			break;
		case SEARCH_ITEM:
			String searchSegment = url.getPathSegments().get(1);
			Long.parseLong(searchSegment);
			finalWhere = TextUtils.isEmpty(where) ? (BaseColumns._ID + "=" + searchSegment) : (BaseColumns._ID + "=" + searchSegment + " AND (" + where + ")");
			count = db.delete(tableNames[5], finalWhere, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Cannot delete for URL:" + url);
		}
		// Runs only after a matched delete; unknown URIs have already thrown, so nothing is
		// notified for them.
		getContext().getContentResolver().notifyChange(url, null);
		return count;
	}

	/**
	 * Maps each matched code to a MIME type. Table-wide URIs get vnd.android.cursor.dir,
	 * single-row URIs get vnd.android.cursor.item, and the table name is the subtype, so source/4
	 * gives vnd.android.cursor.item/source. Unmatched URIs throw instead of returning null.
	 */
	@Override
	public String getType(Uri url) {
		String type;
		switch(uriMatcher.match(url)) {
		case NEWS_DIR:
			type = "vnd.android.cursor.dir/news";
			break;
		case TYPE_DIR:
			type = "vnd.android.cursor.dir/types";
			break;
		case SOURCE_DIR:
			type = "vnd.android.cursor.dir/source";
			break;
		case BUTTON_WAY_DIR:
			type = "vnd.android.cursor.dir/buttonway";
			break;
		case SOURCE_INF_ADDRESS_DIR:
			type = "vnd.android.cursor.dir/sourceinfaddress";
			break;
		case SEARCH_DIR:
			type = "vnd.android.cursor.dir/search";
			break;
		case NEWS_ITEM:
			type = "vnd.android.cursor.item/news";
			break;
		case TYPE_ITEM:
			type = "vnd.android.cursor.item/types";
			break;
		case SOURCE_ITEM:
			type = "vnd.android.cursor.item/source";
			break;
		case BUTTON_WAY_ITEM:
			type = "vnd.android.cursor.item/buttonway";
			break;
		case SOURCE_INF_ADDRESS_ITEM:
			type = "vnd.android.cursor.item/sourceinfaddress";
			break;
		case SEARCH_ITEM:
			type = "vnd.android.cursor.item/search";
			break;
		default:
			throw new IllegalArgumentException("Unknow URL");
		}
		return type;
	}

	/**
	 * Inserts one row into the table of a directory URI and returns the new row's URI. Item URIs
	 * are refused before anything is written. The returned URI is built from the matching
	 * ProviderContract base plus the row id, not from url, and only that URI is notified.
	 */
	@Override
	public Uri insert(Uri url, ContentValues initvalues) {
		// match is recomputed for each comparison. Any code other than the six directory codes,
		// including -1 and every item code, throws here.
		if (uriMatcher.match(url) != NEWS_DIR && uriMatcher.match(url) != TYPE_DIR 
				&& uriMatcher.match(url) != SOURCE_DIR && uriMatcher.match(url) != BUTTON_WAY_DIR
				&& uriMatcher.match(url) != SOURCE_INF_ADDRESS_DIR
				&& uriMatcher.match(url) != SEARCH_DIR) {
			throw new IllegalArgumentException("Unknown URL " + url);
		}
		ContentValues values;
		// The copy keeps the caller's ContentValues from being changed, and a null argument
		// becomes an empty set.
		if (initvalues != null) {
			values = new ContentValues(initvalues);
		} else {
			values = new ContentValues();
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Uri tmpUri;
		switch (uriMatcher.match(url)) {
		case NEWS_DIR:
			long newsRowId = db.insert(tableNames[0], tableNames[0], values);
			// SQLiteDatabase.insert returns -1 on failure, so a non-positive id is reported as
			// IllegalArgumentException. On success with id 42, the result is NEWS_URI with /42
			// appended.
			if (newsRowId > 0) {
				tmpUri = ContentUris.withAppendedId(ProviderContract.NEWS_URI, newsRowId);
				getContext().getContentResolver().notifyChange(tmpUri, null);
			} else {
				throw new IllegalArgumentException("Faied to insert row into " + url);
			}
			break;
		case TYPE_DIR:
			long typeRowId = db.insert(tableNames[1], tableNames[1], values);
			if (typeRowId > 0) {
				tmpUri = ContentUris.withAppendedId(ProviderContract.TYPES_URI, typeRowId);
				getContext().getContentResolver().notifyChange(tmpUri, null);
			} else {
				throw new IllegalArgumentException("Faied to insert row into " + url);
			}
			break;
		case SOURCE_DIR:
			long sourceRowId = db.insert(tableNames[2], tableNames[2], values);
			if (sourceRowId > 0) {
				tmpUri = ContentUris.withAppendedId(ProviderContract.SOURCE_URI, sourceRowId);
				getContext().getContentResolver().notifyChange(tmpUri, null);
			} else {
				throw new IllegalArgumentException("Faied to insert row into " + url);
			}
			break;
		case BUTTON_WAY_DIR:
			long buttonRowId = db.insert(tableNames[3], tableNames[3], values);
			if (buttonRowId > 0) {
				tmpUri = ContentUris.withAppendedId(ProviderContract.BUTTON_WAY_URI, buttonRowId);
				getContext().getContentResolver().notifyChange(tmpUri, null);
			} else {
				throw new IllegalArgumentException("Faied to insert row into " + url);
			}
			break;
		case SOURCE_INF_ADDRESS_DIR:
			long infRowId = db.insert(tableNames[4], tableNames[4], values);
			if (infRowId > 0) {
				tmpUri = ContentUris.withAppendedId(ProviderContract.SOURCE_INF_ADDRESS_URI, infRowId);
				getContext().getContentResolver().notifyChange(tmpUri, null);
			} else {
				throw new IllegalArgumentException("Faied to insert row into " + url);
			}
			break;
		case SEARCH_DIR:
			long searchRowId = db.insert(tableNames[5], tableNames[5], values);
			if (searchRowId > 0) {
				tmpUri = ContentUris.withAppendedId(ProviderContract.SEARCH_URI, searchRowId);
				getContext().getContentResolver().notifyChange(tmpUri, null);
			} else {
				throw new IllegalArgumentException("Faied to insert row into " + url);
			}
			break;
		// The guard above already rejected every other code, but this branch keeps tmpUri
		// definitely assigned under Java's rules.
		default:
			throw new IllegalArgumentException("Faied to insert row into " + url);
		
		}
		
		return tmpUri;
	}

	/**
	 * Only constructs the helper, which opens no database yet, so the tables are created and
	 * seeded on the first data call. Returning true reports a successful start.
	 */
	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Limits the builder to the matched table and, for item URIs, to one row id.
	 * SQLiteQueryBuilder ANDs that appended clause with the caller's selection. For example,
	 * news/5 with selection "title LIKE ?" returns only row 5, and only if its title matches.
	 * Grouping and having are always null.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
		case NEWS_DIR:
			builder.setTables(tableNames[0]);
			break;
		case NEWS_ITEM:
			builder.setTables(tableNames[0]);
			// The two appendWhere calls join into a single _id=N term, with N being the digit
			// segment that '#' already matched.
			builder.appendWhere("_id=");
			builder.appendWhere(uri.getPathSegments().get(1));
			break;
		case TYPE_DIR:
			builder.setTables(tableNames[1]);
			break;
		case TYPE_ITEM:
			builder.setTables(tableNames[1]);
			builder.appendWhere("_id=");
			builder.appendWhere(uri.getPathSegments().get(1));
			break;
		case SOURCE_DIR:
			builder.setTables(tableNames[2]);
			break;
		case SOURCE_ITEM:
			builder.setTables(tableNames[2]);
			builder.appendWhere("_id=");
			builder.appendWhere(uri.getPathSegments().get(1));
			break;
		case BUTTON_WAY_DIR:
			builder.setTables(tableNames[3]);
			break;
		case BUTTON_WAY_ITEM:
			builder.setTables(tableNames[3]);
			builder.appendWhere("_id=");
			builder.appendWhere(uri.getPathSegments().get(1));
			break;
		case SOURCE_INF_ADDRESS_DIR:
			builder.setTables(tableNames[4]);
			break;
		case SOURCE_INF_ADDRESS_ITEM:
			builder.setTables(tableNames[4]);
			builder.appendWhere("_id=");
			builder.appendWhere(uri.getPathSegments().get(1));
			break;
		case SEARCH_DIR:
			builder.setTables(tableNames[5]);
			break;
		case SEARCH_ITEM:
			builder.setTables(tableNames[5]);
			builder.appendWhere("_id=");
			builder.appendWhere(uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		Cursor c = null;
	
		// getReadableDatabase normally returns the same writable instance and only falls back to
		// read-only when the database cannot be opened for writing.
		c = builder.query(dbHelper.getReadableDatabase(), projection, selection,
				selectionArgs, null, null, sortOrder);
		
		// Registering the request URI lets later notifyChange calls from the write methods mark
		// this cursor's data as changed.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		if (c == null) {
			Log.e("NewsContentProvider", uri + ".query:failed");
		}
		return c;
	}

	/**
	 * Updates rows of the matched table with values and returns the count. Directory URIs pass
	 * where and selectionArgs through unchanged, so a null where updates every row. The request
	 * URI is notified whatever the count, and unmatched URIs throw before any write.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (uriMatcher.match(uri)) {
		case NEWS_DIR:
			count = db.update(tableNames[0], values, where, selectionArgs);
			break;
		// On item URIs the id filter is joined to the caller's where clause with AND, as in delete.
		case NEWS_ITEM:
			String newsSegment = uri.getPathSegments().get(1);
			count = db.update(tableNames[0], values, TextUtils.isEmpty(where) ? (BaseColumns._ID + "=" + newsSegment) : (BaseColumns._ID + "=" + newsSegment + " AND (" + where + ")"), selectionArgs);
			break;
		case TYPE_DIR:
			count = db.update(tableNames[1], values, where, selectionArgs);
			break;
		case TYPE_ITEM:
			String typeSegment = uri.getPathSegments().get(1);		
			count = db.update(tableNames[1], values, TextUtils.isEmpty(where) ? (BaseColumns._ID + "=" + typeSegment) : (BaseColumns._ID + "=" + typeSegment + " AND (" + where + ")"), selectionArgs);
			break;
		case SOURCE_DIR:
			count = db.update(tableNames[2], values, where, selectionArgs);
			break;
		case SOURCE_ITEM:
			String channelSegment = uri.getPathSegments().get(1);		
			count = db.update(tableNames[2], values, TextUtils.isEmpty(where) ? (BaseColumns._ID + "=" + channelSegment) : (BaseColumns._ID + "=" + channelSegment + " AND (" + where + ")"), selectionArgs);
			break;
		case BUTTON_WAY_DIR:
			count = db.update(tableNames[3], values, where, selectionArgs);
			break;
		case BUTTON_WAY_ITEM:
			String  buttonwaySegment = uri.getPathSegments().get(1);		
			count = db.update(tableNames[3], values, TextUtils.isEmpty(where) ? (BaseColumns._ID + "=" + buttonwaySegment) : (BaseColumns._ID + "=" + buttonwaySegment + " AND (" + where + ")"), selectionArgs);
			break;
		case SOURCE_INF_ADDRESS_DIR:
			count = db.update(tableNames[4], values, where, selectionArgs);
			break;
		case SOURCE_INF_ADDRESS_ITEM:
			String  infSegment = uri.getPathSegments().get(1);		
			count = db.update(tableNames[4], values, TextUtils.isEmpty(where) ? (BaseColumns._ID + "=" + infSegment) : (BaseColumns._ID + "=" + infSegment + " AND (" + where + ")"), selectionArgs);
			break;
		case SEARCH_DIR:
			count = db.update(tableNames[5], values, where, selectionArgs);
			break;
		case SEARCH_ITEM:
			String  searchSegment = uri.getPathSegments().get(1);		
			count = db.update(tableNames[5], values, TextUtils.isEmpty(where) ? (BaseColumns._ID + "=" + searchSegment) : (BaseColumns._ID + "=" + searchSegment + " AND (" + where + ")"), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknow URL " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Owns the database file lbs.db at schema version 9. It keeps the Context to load seed
	 * resources in onCreate and to pass to the version setters in onUpgrade.
	 */
	private static final class DatabaseHelper extends SQLiteOpenHelper {
		private Context context;

		public DatabaseHelper(Context ct) {
			// Raising 9 makes the next open of an older file call onUpgrade. The null argument
			// selects the default cursor factory.
			super(ct, "lbs.db", null, 9);
			this.context = ct;
		}

		/**
		 * Creates the six tables, each in its own try, so a failure on one is logged and the rest
		 * are still attempted. CREATE TABLE IF NOT EXISTS and the empty-table checks let onUpgrade
		 * call this again. Tables that survived are neither recreated nor reseeded, while dropped
		 * ones return with their seed rows. news and buttonway are created empty.
		 */
		@Override
		public final void onCreate(SQLiteDatabase db) {
			Log.e("NewsContentProvider", "onCreate");
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS " + tableNames[0] + " ("
						+ BaseColumns._ID + " INTEGER PRIMARY KEY,"
						+ "serviceid LONG DEFAULT 0,"
						+ "newsid TEXT,"
						+ "extraappid INTEGER,"
						+ "categoryid INTEGER,"
						+ "title TEXT,"
						+ "summary TEXT,"
						+ "content TEXT,"
						+ "site TEXT,"
						+ "wapurl TEXT,"
						+ "appopenurl TEXT,"
						+ "publishtime TEXT,"
						+ "stamp LONG,"
						+ "imageurl TEXT,"
						+ "imagelocalurl TEXT DEFAULT NULL" + ");");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				
				db.execSQL("CREATE TABLE IF NOT EXISTS " + tableNames[1] + " ("
    						+ BaseColumns._ID + " INTEGER PRIMARY KEY,"					
    						+ "name TEXT,"
    						+ "ischecked INTEGER DEFAULT 0,"
    						+ "isHidden INTEGER DEFAULT 0 ,"
    						+ "news_thumb BLOB,"
    						+ "news_id LONG DEFAULT 0,"
    						+ "news_title TEXT DEFAULT NULL,"
    						+ "news_stamp LONG DEFAULT 0" + ");");
    				    				
					// Seed rows are added only when the table has no rows, so running onCreate
					// again never inserts ids 1 to 6 twice, which would fail on the primary key.
					Cursor c = null;
					try {
						c = db.query(tableNames[1], null, null, null, null, null, null);						
						if (c != null) {
							int count = c.getCount();
							if (count <= 0) {
						
								Log.e("NewsContentProvider", "onCreate types insert start");
    							Bitmap tmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.nearby_default);
    					        ByteArrayOutputStream os = new ByteArrayOutputStream();
    					        tmp.compress(Bitmap.CompressFormat.PNG, 100, os);					        
    					        byte[] buf = os.toByteArray();
	
    					        // Six category rows with fixed ids 1 to 6. Only id 1 starts with
    					        // ischecked 1, and all start with isHidden 1. Unlisted columns
    					        // take their defaults: news_id and news_stamp 0, news_title and
    					        // news_thumb NULL.
    					        String sql = "INSERT INTO types (_id, name, ischecked,isHidden) VALUES";
    					        sql += "(1,'热门', 1, 1);";
    					        db.execSQL(sql);

    					        sql = "INSERT INTO types (_id, name, ischecked,isHidden) VALUES";
    					        sql += "(2,'科技', 0, 1);";
    					        db.execSQL(sql);

    					        sql = "INSERT INTO types (_id, name, ischecked,isHidden) VALUES";
    					        sql += "(3,'娱乐', 0, 1);";
    					        db.execSQL(sql);

    					        sql = "INSERT INTO types (_id, name, ischecked,isHidden) VALUES";
    					        sql += "(4,'体育', 0, 1);";
    					        db.execSQL(sql);

    					        sql = "INSERT INTO types (_id, name, ischecked,isHidden) VALUES";
    					        sql += "(5,'财经', 0, 1);";
    					        db.execSQL(sql);

    					        sql = "INSERT INTO types (_id, name, ischecked,isHidden) VALUES";
    					        sql += "(6,'生活', 0, 1);";
    					        db.execSQL(sql);
    					        
    					        Log.e("NewsContentProvider", "onCreate types insert end");
						
							} 
						}
    					
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						// Runs whether or not seeding threw, so the cursor is closed even when an
						// insert fails midway.
						if (c != null && !c.isClosed()) {
							c.close();
						}
						c = null;
					}	
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
    				db.execSQL("CREATE TABLE IF NOT EXISTS " + tableNames[2] + " ("
    						+ BaseColumns._ID + " INTEGER PRIMARY KEY,"					
    						+ "name TEXT,"
    						+ "namelowcase TEXT,"
    						+ "pkgname TEXT,"
    						+ "picture TEXT DEFAULT NULL);");
    				    				
    				
				Cursor c = null;
				try {
					// Same guard as for types: the two rows below go in only on an empty table.
					c = db.query(tableNames[2], null, null, null, null, null, null);						
					if (c != null) {
						int count = c.getCount();
						if (count <= 0) {
					
							// Two source rows with ids 1 and 2 and an empty picture string. The
							// sourceinfaddress seed rows below all carry sourceid 2.
							String sql = "INSERT INTO source (_id, name,namelowcase, pkgname, picture) VALUES";
					        sql += "(1,'今日头条', 'toutiao','com.ss.android.article.news','');";
					        db.execSQL(sql);

					        sql = "INSERT INTO source (_id, name,namelowcase, pkgname, picture) VALUES";
					        sql += "(2,'腾讯新闻', 'tentcent','com.tencent.news','');";
					        db.execSQL(sql);
												        
					        
						} 
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (c != null && !c.isClosed()) {
						c.close();
					}
					c = null;
				}		
							
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				// Filled only through insert. Rows added without these columns get ratio 10 and
				// isbrowser, type and versioncode 0.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + tableNames[3] + " ("
						+ BaseColumns._ID + " INTEGER PRIMARY KEY,"					
						+ "name TEXT,"
						+ "namelowcase TEXT,"
						+ "pkgname TEXT,"
						+ "status INTEGER,"
						+ "isbrowser INTEGER DEFAULT 0,"
						+ "type INTEGER DEFAULT 0,"
						+ "versioncode INTEGER DEFAULT 0,"
						+ "logourl TEXT,"
						+ "logo BLOB,"
						+ "linkurl TEXT,"
						+ "description TEXT,"
						+ "ratio INTEGER DEFAULT 10" + ");");
		
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {				
				db.execSQL("CREATE TABLE IF NOT EXISTS " + tableNames[4] + " ("
						+ BaseColumns._ID + " INTEGER PRIMARY KEY,"					
						+ "name TEXT,"
						+ "sourceid INTEGER,"
						+ "categoryid INTEGER,"
						+ "isstamp INTEGER,"
						+ "infaddress TEXT DEFAULT NULL,"
						+ "status INTEGER DEFAULT 0);");
		
				Log.e("NewsContentProvider", "initInfAddressTable");
				
				Cursor c = null;
				try {
					// Reseeded only when empty. Since onUpgrade keeps this table, its rows survive
					// upgrades unchanged.
					c = db.query(tableNames[4], null, null, null, null, null, null);						
					if (c != null) {
						int count = c.getCount();
						if (count <= 0) {
											
							// Five rows with ids 1 to 5, all with sourceid 2, isstamp 0 and status
							// 1. Their categoryid values 1 to 5 are the same numbers as the first
							// five types rows.
							String sql = "INSERT INTO sourceinfaddress (_id,name,sourceid,categoryid,isstamp,infaddress,status) VALUES";
							sql += "(1,'腾讯热门', 2,1,0,'http://openapi.inews.qq.com/getNewsByChlidVerify?chlid=news&refer=openapi_for_examplecorp&appkey=YOUR_APP_KEY&n=10',1);";
					        db.execSQL(sql);

					        sql = "INSERT INTO sourceinfaddress (_id,name,sourceid,categoryid,isstamp,infaddress,status) VALUES";
					        sql += "(2,'腾讯科技', 2,2,0,'http://openapi.inews.qq.com/getNewsByChlidVerify?chlid=tech&refer=openapi_for_examplecorp&appkey=YOUR_APP_KEY&n=10',1);";
					        db.execSQL(sql);

					        sql = "INSERT INTO sourceinfaddress (_id,name,sourceid,categoryid,isstamp,infaddress,status) VALUES";
					        sql += "(3,'腾讯娱乐', 2,3,0,'http://openapi.inews.qq.com/getNewsByChlidVerify?chlid=ent&refer=openapi_for_examplecorp&appkey=YOUR_APP_KEY&n=10',1);";
					        db.execSQL(sql);

					        sql = "INSERT INTO sourceinfaddress (_id,name,sourceid,categoryid,isstamp,infaddress,status) VALUES";
					        sql += "(4,'腾讯体育', 2,4,0,'http://openapi.inews.qq.com/getNewsByChlidVerify?chlid=sports&refer=openapi_for_examplecorp&appkey=YOUR_APP_KEY&n=10',1);";
					        db.execSQL(sql);

					        sql = "INSERT INTO sourceinfaddress (_id,name,sourceid,categoryid,isstamp,infaddress,status) VALUES";
					        sql += "(5,'腾讯财经', 2,5,0,'http://openapi.inews.qq.com/getNewsByChlidVerify?chlid=finance&refer=openapi_for_examplecorp&appkey=YOUR_APP_KEY&n=10',1);";
					        db.execSQL(sql);
					        
						} 
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (c != null && !c.isClosed()) {
						c.close();
					}
					c = null;
				}		
				
	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				// Unlike the tables above, this one is seeded from a resource array in
				// populateSearchTable rather than from literal SQL. status defaults to 1.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + tableNames[5] + " ("
    						+ BaseColumns._ID + " INTEGER PRIMARY KEY,"					
    						+ "name TEXT,"
    						+ "status INTEGER DEFAULT 1,"
    						+ "logourl TEXT DEFAULT NULL,"
    						+ "logo BLOB DEFAULT NULL,"
    						+ "radarelement TEXT);");
    				    				
				
	
				populateSearchTable(db);
	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		/**
		 * Fills the search table from the predefined_nearby_default string array, but only when
		 * the table is empty. The array is read in triples, and each triple becomes one row whose
		 * _id is the triple's starting index, so nine items give ids 0, 3 and 6. The length must
		 * be a multiple of three. Otherwise reading m+2 throws, the catch below logs it, and rows
		 * already inserted stay.
		 */
		private void populateSearchTable(SQLiteDatabase db)
		{
			Cursor c = null;
			try {
				Log.e("NewsContentProvider", "onCreate search insert start3333");
				c = db.query(tableNames[5], null, null, null, null, null, null);						
				if (c != null) {
					int count = c.getCount();
					if (count <= 0) {
				
						CharSequence[] nearbyDefaults = context.getResources().getTextArray(R.array.predefined_nearby_default);
						
						if(nearbyDefaults!=null){
		                    int itemCount = nearbyDefaults.length;
		                    
		                    // each entry spans three items: name, radar element, drawable name
		                    for(int m = 0; m < itemCount; m+=3)
		                    {
		                        ByteArrayOutputStream os = new ByteArrayOutputStream();

		                        // Element m+2 holds a drawable resource name that is looked up in
		                        // this package.
		                        String drawableName = nearbyDefaults[m+2].toString();

		                        ContentValues values = new ContentValues();
		                        // Using m as the id gives the row the array index of its name, not
		                        // a count of rows.
		                        values.put(BaseColumns._ID, m);
		                        values.put("name", nearbyDefaults[m].toString());
		                        values.put("radarelement", nearbyDefaults[m+1].toString());

		                        Bitmap logo = null;

		                        // An empty name, a failed decode or an exception all leave logo
		                        // null, so the row is inserted without a logo and the column keeps
		                        // its NULL default.
		                        if(drawableName!=null){
		                            try {
		                                if (drawableName.length()!=0) {
		                                    // getIdentifier returns 0 for an unknown name.
		                                    // decodeResource then returns null or throws, and
		                                    // either way logo ends up null.
		                                    int drawableId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
		                                    logo = BitmapFactory.decodeResource(context.getResources(), drawableId);
		                                }
		                            } catch (Exception e1) {
		                                e1.printStackTrace();
		                                logo = null;
		                            }
		                        }

								if (logo != null) {
									// PNG is lossless, so the quality of 100 has no effect. The
									// stored bytes are the PNG encoding of the decoded drawable.
									logo.compress(Bitmap.CompressFormat.PNG, 100, os);
									values.put("logo", os.toByteArray());
								}
								
								// A failed insert returns -1, and the loop moves on to the next
								// triple.
								db.insert(tableNames[5], null, values);
		                    }
		                    
						}
						
				        Log.e("NewsContentProvider", "onCreate search insert start");
									        
				        
					} 
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
				c = null;
			}		
		}
		/**
		 * Runs when a file with an older version is opened. It drops news, types, buttonway and
		 * search, and right after each drop clears its companion state: the news image cache
		 * first, then stored versions set to 0. It then calls onCreate to rebuild and reseed them.
		 * source and sourceinfaddress are not dropped. onCreate finds them non-empty, so they keep
		 * their rows. Every row in the dropped tables is lost, whatever oldVersion was.
		 */
		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			Log.e("NewsContentProvider", "onUpgrade");
			db.execSQL("DROP TABLE IF EXISTS " + tableNames[0]);
			NewsDatabase.clearImageCache();
			db.execSQL("DROP TABLE IF EXISTS " + tableNames[1]);
			NewsCache.setTypesVersion(this.context, 0);
			db.execSQL("DROP TABLE IF EXISTS " + tableNames[3]);
			AppDao.saveButtonWayVersion(this.context, 0);
			db.execSQL("DROP TABLE IF EXISTS " + tableNames[5]);
			NearbyDao.setNearbySearchVersion(this.context, 0);
			onCreate(db);
			
			
		}
	
	}
}
