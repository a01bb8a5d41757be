/*
 * Reads and writes cached weather rows through a content provider at WEATHER_URI, keyed by city
 * name. It also looks up a city's numeric code in a separate read-only city.db SQLite file.
 * queryCityCode opens that file and keeps it in a static field, and close releases it. A lookup is
 * therefore followed by close once its cursor has been read.
 */
package com.eltavo.freeme.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.eltavo.freeme.util.CityDbCopier;
import com.eltavo.freeme.model.UpdateRecord;

public final class WeatherDb {
	public static final Uri WEATHER_URI = Uri
			.parse("content://com.eltavo.freeme.weather/weather");
	public static final Uri CITY_URI = Uri
			.parse("content://com.eltavo.freeme.weather/city");
	
	public static String[] CITY_COLUMNS = new String[] { "_id", "code",
			"provice", "city", "pycityname", "pyshort" };
	public static String[] WEATHER_COLUMNS = new String[] { "city", "wind",
			"code", "description", "comment", "temprange", "curtemp",
			"weatherdate", "curhumidity", "curair", "bg", "icon2",
			"timestamp", "dayofweek" };
	
	/**
	 * Returns every cached row whose city equals the argument, using the WEATHER_COLUMNS
	 * projection. The caller must close the cursor.
	 */
	public static Cursor queryWeather(Context context, String city) {
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(WEATHER_URI, WEATHER_COLUMNS, "city = ?",
				new String[] { city }, null);
		return c;
	}
	
	/**
	 * Inserts the record as a new row and does not replace an existing one. That is why
	 * fetchWeather deletes the city's row first.
	 */
	public static Uri insertWeather(Context context, UpdateRecord weather) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("city", weather.getCity());
		values.put("code", weather.getCode());
		values.put("comment", weather.getComment());
		values.put("curtemp", weather.getCurTemp());
		values.put("wind", weather.getWind());
		values.put("curair", weather.getCurAir());
		values.put("curhumidity", weather.getCurHumidity());
		values.put("description", weather.getDescription());
		values.put("weatherdate", weather.getWeatherDate());
		values.put("bg", weather.getBg());
		values.put("icon2", weather.getIcon2());
		values.put("temprange", weather.getTempRange());
		values.put("timestamp", weather.getTimestamp());
		values.put("dayofweek", weather.getDayOfWeek());
		Uri uri = cr.insert(WEATHER_URI, values);
		return uri;
	}
	
	public static void deleteWeather(Context context, String city) {
		ContentResolver cr = context.getContentResolver();
		cr.delete(WEATHER_URI, "city = ? ", new String[] { city });
	}
	
	private static SQLiteDatabase database; 
	/**
	 * Opens city.db on every call, replacing the static reference, and returns the code column for
	 * an exact city match. The file must already exist, which WeatherUtil.refresh arranges. The
	 * database must stay open while the cursor is read.
	 */
	public static Cursor queryCityCode(String city) {
		Cursor c;
		// databaseDir is joined to the file name as is, so it must end with a separator.
		database =SQLiteDatabase.openDatabase(CityDbCopier.databaseDir+"city.db", null, SQLiteDatabase.OPEN_READONLY);
		c = database.rawQuery("select code from city where city = ?",
				new String[] { String.valueOf(city) });
		return c;
	}
	
	/**
	 * Does nothing when no database has been opened or the last one is already closed.
	 */
	public static void close() {
		if (database != null && database.isOpen()) {
			database.close();
		}
	}
}
