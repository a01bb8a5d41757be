/*
 * Fetches the weather for the user's region, parses the server's '|'-delimited answer into an
 * UpdateRecord, caches it through WeatherDb and draws parts of it on a widget. refresh makes sure
 * the city database exists and calls startUpdate, which runs fetchWeather on a background thread.
 * fetchWeather looks up the city code, calls HttpUtil.fetchWeather, parses the reply, replaces the
 * cached row and broadcasts a refresh action. The static fields updateStatus and currentWeather
 * are written by that thread. nextUpdateTime schedules the next fetch at 07:00, and the icon and
 * temperature helpers map stored values to drawables.
 */
package com.eltavo.freeme.common;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.eltavo.freeme.R;
import com.eltavo.freeme.util.CityDbCopier;
import com.eltavo.freeme.model.UpdateRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherUtil {
	
	/**
	 * Keeps the running fetch thread, so a new fetch is not started while the previous one is
	 * still alive.
	 */
	private static Thread updateThread = null;
	/**
	 * Set to "success" or "failed" by each fetch that reaches the server, and to "failed" when
	 * there is no region, no code for the city or no weather in the answer.
	 */
	public static String updateStatus = "";
	/**
	 * Holds the last record parsed by fetchWeather. It is null while a fetch is parsing and after
	 * a parse fails.
	 */
	public static UpdateRecord currentWeather = null;

	/**
	 * Reads the WeatherDb.WEATHER_COLUMNS fields at the cursor's current row, which the caller
	 * must position first. The time field is not a column, so it stays unset.
	 */
	public static UpdateRecord weatherFromCursor(final Cursor c) {
		UpdateRecord w = new UpdateRecord();
		w.setCity(c.getString(c.getColumnIndex("city")));
		w.setCode(c.getInt(c.getColumnIndex("code")));
		w.setComment(c.getString(c.getColumnIndex("comment")));
		w.setCurAir(c.getString(c.getColumnIndex("curair")));
		w.setCurTemp(c.getString(c.getColumnIndex("curtemp")));
		w.setCurHumidity(c.getString(c.getColumnIndex("curhumidity")));
		w.setWind(c.getString(c.getColumnIndex("wind")));
		w.setBg(c.getInt(c.getColumnIndex("bg")));
		w.setIcon2(c.getInt(c.getColumnIndex("icon2")));
		w.setTempRange(c.getString(c.getColumnIndex("temprange")));
		w.setWeatherDate(c.getString(c.getColumnIndex("weatherdate")));
		w.setDescription(c.getString(c.getColumnIndex("description")));
		w.setTimestamp(c.getLong(c.getColumnIndex("timestamp")));
		w.setDayOfWeek(c.getString(c.getColumnIndex("dayofweek")));
		return w;
	}

	/**
	 * On the first run the city database is copied before the fetch starts. The flag then marks it
	 * done, so later calls skip the copy.
	 */
	public static void refresh(Context context) {
		if (NewsAppUtils.isHaveCityTable(context)) {
			startUpdate(context);
		} else {
			CityDbCopier.copyCityDatabase(context);
			startUpdate(context);
			NewsAppUtils.markHaveCityTable(context);
		}
	}

	private static void startUpdate(final Context context) {
		String location = NewsAppUtils.getLocationRegion(context);
		// With no region, no thread is started; listeners are told at once that the update failed.
		if (location == null || location.equals("")) {
			updateStatus = "failed";
			notifyWeatherChanged(context);
			return;
		}
		// The last character of the region is dropped to get the city, so "abcd" looks up "abc". A
		// one-character region gives "", for which fetchWeather returns -1 without broadcasting.
		final String city = location.substring(0, location.length() - 1);
		// If a fetch is still running, this call does nothing and the city just computed is not
		// used.
		if (updateThread == null || !updateThread.isAlive()) {
			updateThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					fetchWeather(context, city);
				}
			});
			updateThread.start();
		}
	}

	/**
	 * separator is a regex, hence "\\|" and "\\." at the call sites. An index past the last field
	 * gives "", e.g. fieldAt("a:b", ":", 2).
	 */
	private static String fieldAt(String resource, String separator, int idx) {
		String group[] = resource.split(separator);
		if (idx > group.length - 1)
			return "";
		return group[idx];
	}

	/**
	 * "Weather" must hold at least nine '|' fields. They are: [0] city, [1] "date time", [2]
	 * description, [3] temperature range, [4] and [5] icon names whose numbers become bg and
	 * icon2, [6] current conditions, [7] air, [8] tips. Missing keys, a nonzero result, too few
	 * fields or a non-numeric icon return null.
	 */
	private static UpdateRecord parseWeather(String result, int code) {
		UpdateRecord weather = null;
		try {
			JSONObject object = new JSONObject(result);
			int statusCode = object.getInt("result");
			String desc = object.getString("desc");
			String weatherString = object.getString("Weather");
			if (statusCode != 0) {
				return null;
			} else {
				weather = new UpdateRecord();
				// Every field except [3], [7] and [8] is "label:value", and fieldAt keeps only the
				// text between the first and second ':'. When that text for [1] has no space,
				// dateTime[1] throws and the method returns null.
				String infoArray[] = weatherString.split("\\|");
				String city = fieldAt(infoArray[0], ":", 1);
				String updateTime = fieldAt(infoArray[1], ":", 1);
				String dateTime[] = updateTime.split(" ");
				String date = dateTime[0];
				String time = dateTime[1];
				//天气
				String description = fieldAt(infoArray[2], ":", 1); 
				//温度范围
				String temprange = infoArray[3];
				String icon1 = fieldAt(infoArray[4], ":", 1);
				String icon2 = fieldAt(infoArray[5], ":", 1);
				
				weather.setCity(city);
				weather.setWeatherDate(date);
				weather.setTime(time);
				weather.setDescription(description);
				weather.setTempRange(temprange);
				// Only the part of each icon name before the first '.' is parsed, so "12.x" gives
				// 12.
				weather.setBg(Integer.parseInt(fieldAt(icon1, "\\.", 0)));
				weather.setIcon2(Integer.parseInt(fieldAt(icon2, "\\.", 0)));
				
				Log.i("weatherutil", "icon1 :" +
						Integer.parseInt(fieldAt(icon1, "\\.", 0)) + "icon2 :" +
								Integer.parseInt(fieldAt(icon2, "\\.", 0)));
				
				String currentWeather = fieldAt(infoArray[6], ":", 1);
				// The current conditions are used only if they split on the full-width '；' into
				// exactly three parts. Each part is then split on the full-width '：'. Temperature
				// takes index 2, while wind and humidity take index 1. Any other count stores
				// empty strings.
				String curWeatherArray[] = currentWeather.split("；");
				if (curWeatherArray.length == 3) {
					String curtem = fieldAt(curWeatherArray[0], "：", 2);
					String curwind = fieldAt(curWeatherArray[1], "：", 1);
					String curhumidity = fieldAt(curWeatherArray[2], "：", 1);
					weather.setCurTemp(curtem);
					weather.setWind(curwind);
					weather.setCurHumidity(curhumidity);
					Log.i("weatherutil", "currentWeather : " + currentWeather + "\n" +
							"currentTem : " + curtem + "\n" + "" +
									"currentWind : " + curwind + "\n" + 
									"currenHumidity : " + curhumidity);
				} else {
					weather.setCurTemp("");
					weather.setWind("");
					weather.setCurHumidity("");
				}
				
				// Air and tips are stored as the whole field, without going through fieldAt.
				String air = infoArray[7];
				weather.setCurAir(air);
				String lifeTips = infoArray[8];
				weather.setComment(lifeTips);
				// The timestamp combines the server's month and day with the device's current year
				// and time of day, and the day of week follows from it.
				long ts = parseServerDate(date); 
				weather.setTimestamp(ts);
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(ts);
				// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so index 0 is a blank
				// that is never used.
				final String dayOfWeek[] = {
							"",
							"周日", 
							"周一", 
							"周二",
							"周三",
							"周四", 
							"周五", 
							"周六"
				};
				weather.setDayOfWeek(dayOfWeek[c.get(Calendar.DAY_OF_WEEK)]);
				weather.setCode(code);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return weather;
	}

	/**
	 * 
	 * @param city
	 * @return 0 update success 
	 * 		  -1 update failed 
	 * 		  1 failed for city invalid or weather not parsed
	 */
	public static int fetchWeather(Context context, String city) {
		int status = -1;
		// A null or empty city returns -1 without changing updateStatus or broadcasting.
		if(city != null && !city.equals("")) {
			// queryCityCode opens the city database, and every return path below closes both the
			// cursor and the database.
			Cursor cur = WeatherDb.queryCityCode(city);
			if (cur.moveToFirst()) {
				int code = cur.getInt(cur
						.getColumnIndex("code"));
				String result = HttpUtil.fetchWeather(context, code, null);
				// HttpUtil.fetchWeather reports a failed request as the string "failed". That
				// gives -1 and a broadcast with updateStatus set to "failed".
				if(result.equals("failed")) {
					updateStatus = "failed";
					notifyWeatherChanged(context);
					cur.close();
					WeatherDb.close();
					return status;
				}
				// Set before parsing; if parsing fails, the code below overwrites it with "failed"
				// and returns 1.
				updateStatus = "success";
				
				currentWeather = null;
				currentWeather = parseWeather(result, code);
				if (currentWeather != null) {
					// Deleting before inserting keeps a single cached row per city. The row is
					// keyed by the parsed city name, not by the name that was looked up.
					WeatherDb.deleteWeather(context, currentWeather.getCity());
					WeatherDb.insertWeather(context, currentWeather);
					notifyWeatherChanged(context);
					cur.close();
					WeatherDb.close();
					return 0;
				}
			} else {
				Log.i("weatherutil", "未获得城市 code ");
			}
			cur.close();
			WeatherDb.close();
			// Reached when the city has no code or the answer did not parse.
			updateStatus = "failed";
			notifyWeatherChanged(context);
			status = 1;
		}
		return status;
	}

	private static void notifyWeatherChanged(Context context) {
		Intent intent = new Intent(
				"com.eltavo.freeme.information.INFORMATION_ACTION_REFRESH_WEATHER");
		context.sendBroadcast(intent);
	}

	/**
	 * Gives 07:00:00 on the same day when the last update was before 7, otherwise 07:00:00 on the
	 * next day. For example, 05:30 gives 07:00 that day, while 07:00 or 22:15 give 07:00 the next
	 * day.
	 */
	public static Date nextUpdateTime(long lastUpdateTime) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(lastUpdateTime);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		if (hour < 7) {
			c.set(Calendar.HOUR_OF_DAY, 7);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
		} else { 
			// Adding the day through Calendar handles month and year rollover, so the last day of
			// a month moves to the 1st of the next.
			c.add(Calendar.DAY_OF_MONTH, +1);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.HOUR_OF_DAY, 7);
		}
		Log.i("weatherutil", "weather update time :" + c.get(Calendar.DAY_OF_MONTH) + "日" + 
		c.get(Calendar.HOUR_OF_DAY) + "点");
		return c.getTime(); 
	}
	
	/**
	 * Drops the trailing unit character, e.g. "23℃" gives 23 and "-5℃" gives -5. Unparseable or
	 * empty text gives -99, which callers treat as no value.
	 */
	private static int parseTemperature(String temperature) {
		try {
			String tmpStr = temperature.substring(0, temperature.length()-1);
			return Integer.parseInt(tmpStr);
		} catch (Exception e) {
			return -99;
		}
	}
	
	/**
	 * Puts the current year in front of date and the current time after it, so date must match the
	 * "MM月dd日" part of the pattern. null gives 0, and an unparseable date gives the current time.
	 */
	private static long parseServerDate(String date) {
		if(date == null) {
			return 0;
		}
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		final String n = "年";
		final String blank = " ";
		final String colon = ":";
		SimpleDateFormat  format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		Date serverTime = null; 
		try {
			serverTime = format.parse(year + n + date + blank + hour + colon 
					+ minute + colon + second);
			Log.w ("weatherutil", "===================服务器 日期 ："+serverTime.toString());
		} catch (ParseException e) {
			e.printStackTrace();
			Log.w ("weatherutil", "获取服务器时间 异常");
			return c.getTimeInMillis();
		}
		return serverTime.getTime();
	}

	
	/**
	 * Maps an icon number, such as the ones parseWeather stores, to a drawable. 1 and 2 give cloud
	 * drawables; 3–12, 19 and 21–25 give rain; 13–17 and 26–28 give snow; 18 gives fog; 20 and
	 * 29–31 give sand and dust. Any other number, including 0 or a negative one, gives the sun.
	 */
	public static int weatherIconRes(int iconId) {
		int weatherIcon = R.drawable.sun;
		switch (iconId) {
		case 1:
			weatherIcon = R.drawable.cloud;
			break;
		case 2:
			weatherIcon = R.drawable.cloudy;
			break;
		case 3:
			weatherIcon = R.drawable.rain;
			break;
		case 4:
			weatherIcon = R.drawable.rain;
			break;
		case 5:
			weatherIcon = R.drawable.rain;
			break;
		case 6:
			weatherIcon = R.drawable.rain;
			break;
		case 7:
			weatherIcon = R.drawable.rain;
			break;
		case 8:
			weatherIcon = R.drawable.rain;
			break;
		case 9:
			weatherIcon = R.drawable.rain;
			break;
		case 10:
			weatherIcon = R.drawable.rain;
			break;
		case 11:
			weatherIcon = R.drawable.rain;
			break;
		case 12:
			weatherIcon = R.drawable.rain;
			break;
		case 13:
			weatherIcon = R.drawable.snow;
			break;
		case 14:
			weatherIcon = R.drawable.snow;
			break;
		case 15:
			weatherIcon = R.drawable.snow;
			break;
		case 16:
			weatherIcon = R.drawable.snow;
			break;
		case 17:
			weatherIcon = R.drawable.snow;
			break;
		case 18:
			weatherIcon = R.drawable.fog;
			break;
		case 19:
			weatherIcon = R.drawable.rain;
			break;
		case 20:
			weatherIcon = R.drawable.sand_dust;
			break;
		case 21:
			weatherIcon = R.drawable.rain;
			break;	
		case 22:
			weatherIcon = R.drawable.rain;
			break;
		case 23:
			weatherIcon = R.drawable.rain;
			break;
		case 24:
			weatherIcon = R.drawable.rain;
			break;
		case 25:
			weatherIcon = R.drawable.rain;
			break;
		case 26:
			weatherIcon = R.drawable.snow;
			break;
		case 27:
			weatherIcon = R.drawable.snow;
			break;
		case 28:
			weatherIcon = R.drawable.snow;
			break;
		case 29:
			weatherIcon = R.drawable.sand_dust;
			break;
		case 30:
			weatherIcon = R.drawable.sand_dust;
			break;
		case 31:
			weatherIcon = R.drawable.sand_dust;
			break;
		default:
			break;
		}
		
		return weatherIcon;
	}
	
	/**
	 * Draws the temperature with digit images, where the index into
	 * SettingsMenu.temperatureDigits is the digit. For example, -7 shows minus and 7, and 23 shows
	 * 2 and 3. -99 leaves the widget unchanged.
	 */
	public static void updateWidgetTemperature(RemoteViews view, String temperature) {
		Log.i("weatherutil", "--------实时温度 ："+ temperature);
		int temper = parseTemperature(temperature);
		if (temper == -99)
			return;
		// Zero counts as non-negative, so 0 hides the minus sign.
		if (temper >= 0) {
			view.setViewVisibility(R.id.weather_sign, View.GONE);
		} else {
			view.setViewVisibility(R.id.weather_sign, View.VISIBLE);
			view.setImageViewResource(R.id.weather_sign, R.drawable.t_minus);
		}
		// From here on only the magnitude matters, so -15 draws 1 and 5 with num2 shown.
		temper = Math.abs(temper);
		if (temper < 10) {
			view.setViewVisibility(R.id.weather_current_temperature_num2, View.GONE);
			view.setImageViewResource(R.id.weather_current_temperature_num1, SettingsMenu.temperatureDigits[temper]);
		} else {
			view.setViewVisibility(R.id.weather_current_temperature_num2, View.VISIBLE);
			view.setImageViewResource(R.id.weather_current_temperature_num1, SettingsMenu.temperatureDigits[temper / 10]);
			// temper - (temper / 10) * 10 is the units digit, the same as temper % 10.
			view.setImageViewResource(R.id.weather_current_temperature_num2, SettingsMenu.temperatureDigits[temper - (temper / 10) * 10]);
		}
		view.setImageViewResource(R.id.weather_current_temperature_degree, R.drawable.t_degree);
	}
}
