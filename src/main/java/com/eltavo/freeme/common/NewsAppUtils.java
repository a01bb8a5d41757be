/*
 * Holds the app's request URLs and its persisted settings. The URL fields are assembled once, when
 * the class is first loaded, from device values in NewsApplication.configMap plus fixed paging and
 * format parameters. Every get and set pair reads and writes one private SharedPreferences file
 * named by tag, and each setter commits before it returns, so a value set through one pair is seen
 * at once by its getter. Beside these sit small helpers for time in seconds, recursive file
 * deletion and the external storage path.
 */
package com.eltavo.freeme.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.format.Time;

import com.baidu.location.BDLocation;
import com.eltavo.freeme.Application.NewsApplication;

import java.io.File;
import java.util.Calendar;

public final class NewsAppUtils {
    private NewsAppUtils() {
    }

    /**
     * Names the preferences file for every method here and is read on each call, so assigning a
     * new value moves all later reads and writes to a different file.
     */
    public static String tag = "NewsAppUtils";
    public static String imageCachePath = "/EltaVoFreeMe/download/cache/image/";
    public static String blank = "";
    public static String baseUrl = "http://news.example/news/";
    /**
     * configMap is read once, during class initialization; values placed there later never reach
     * these strings, and a null lookup is written as the text null.
     */
    public static String imsiParam = "imsi="
            + NewsApplication.configMap.get("imsi");
    public static String softVersionParam = "&softVersion="
            + NewsApplication.configMap.get("softVersion");
    public static String androidVersionParam = "&androidVersion="
            + NewsApplication.configMap.get("androidVersion");
    public static String lcdParam = "&lcd="
            + NewsApplication.configMap.get("lcd");

    public static String jsonFormat = "&format=json";
    public static String tdParam = "&td=TYD000";
    public static int pageSize = 50;
    public static int pageCount = 10;
    public static int interfaceVersion = 1;
    public static String startNumParam = "&startnum=1";
    /**
     * Built from pageCount at initialization, so it is "&num=10"; changing pageCount at run time
     * changes neither this nor collectionUrl.
     */
    public static String numParam = "&num=" + pageCount;

    /**
     * Static fields initialize top to bottom, so every part used here must be declared above it; a
     * part moved below would still be null and appear as "null". The result is baseUrl +
     * "NewsCollection?imsi=…&softVersion=…&androidVersion=…&lcd=…&startnum=1&num=10&format=json&td=TYD000".
     */
    public static String collectionUrl = baseUrl + "NewsCollection?" + imsiParam
            + softVersionParam + androidVersionParam + lcdParam + startNumParam
            + numParam + jsonFormat + tdParam;
    /**
     * Same query as collectionUrl, with "&num=1" in place of numParam.
     */
    public static String collectionOneUrl = baseUrl + "NewsCollection?"
            + imsiParam + softVersionParam + androidVersionParam + lcdParam
            + startNumParam + "&num=1" + jsonFormat + tdParam;
    public static String categoryListUrl = baseUrl + "categoryList?" + imsiParam
            + softVersionParam + androidVersionParam + lcdParam + jsonFormat
            + tdParam;
    public static String sourceListUrl = baseUrl + "sourceList?" + imsiParam
            + softVersionParam + androidVersionParam + lcdParam + jsonFormat
            + tdParam;
    public static String addressListUrl = baseUrl + "InfAddressList?"
            + imsiParam + softVersionParam + androidVersionParam + lcdParam
            + jsonFormat + tdParam;

    /**
     * Only this list carries "&infver=", taken from interfaceVersion, so it reads "&infver=1".
     */
    public static String extraAppListUrl = baseUrl + "extraapplist?" + imsiParam
            + softVersionParam + androidVersionParam + lcdParam + jsonFormat
            + "&infver=" + interfaceVersion + tdParam;

    public static String radarListUrl = baseUrl + "radarlist?" + imsiParam
            + softVersionParam + androidVersionParam + lcdParam + jsonFormat
            + tdParam;

    /**
     * A fixed "&n=10", independent of pageCount.
     */
    public static String countParam = "&n=10";
    public static String referParam = "&refer=YOUR_REFER_ID";
    public static String appKeyParam = "&appkey=YOUR_APP_KEY";

    /**
     * The channel URLs differ only in chlid; each appends referParam, appKeyParam and countParam
     * in that order.
     */
    public static String newsUrl = "http://openapi.inews.qq.com/getNewsByChlidVerify?chlid=news"
            + referParam + appKeyParam + countParam;

    public static String financeUrl = "http://openapi.inews.qq.com/getNewsByChlidVerify?chlid=finance"
            + referParam + appKeyParam + countParam;

    public static String sportsUrl = "http://openapi.inews.qq.com/getNewsByChlidVerify?chlid=sports"
            + referParam + appKeyParam + countParam;

    public static String entertainmentUrl = "http://openapi.inews.qq.com/getNewsByChlidVerify?chlid=ent"
            + referParam + appKeyParam + countParam;

    public static String techUrl = "http://openapi.inews.qq.com/getNewsByChlidVerify?chlid=tech"
            + referParam + appKeyParam + countParam;

    /**
     * Writes only for a network fix (type 161) and when the city is non-empty. Otherwise the
     * stored location is kept. Any exception is swallowed.
     */
    public static void saveLocation(Context context, BDLocation location) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(
                    tag, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();

            // b() and c() are turned into text with Double.toString and stored under location_lat
            // and location_lng; all four location keys are written in one commit, so they always
            // come from the same call.
            String lat = Double.toString(location.b());
            String lng = Double.toString(location.c());
            String city = null;
            String address = null;
            if (location.f() == BDLocation.TypeNetWorkLocation) {
                address = location.j();
                city = location.m();
            }

            if (city != null && !city.equals("")) {
                edit.putString("location_region", city);
                edit.putString("location_lat", lat);
                edit.putString("location_lng", lng);
                edit.putString("location_address", address);
                edit.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getLocationRegion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        // Each location getter returns blank, the empty string, until saveLocation has stored a
        // value.
        return preferences.getString("location_region", blank);

    }

    public static String getLocationLat(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        return preferences.getString("location_lat", blank);

    }

    public static String getLocationLng(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        return preferences.getString("location_lng", blank);

    }

    public static String getLocationAddress(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        return preferences.getString("location_address", blank);

    }

    public static void setOnlyWifiLoadData(Context context, boolean isOnlyWiFi) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();

        // Key strings must stay exactly as written, including case, or choices already stored are
        // no longer found.
        edit.putBoolean("isOnlyWIFILoaddata", isOnlyWiFi);
        edit.commit();
    }

    public static boolean isOnlyWifiLoadData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        // Defaults to true, as do the other Wi-Fi-only flags, picture display and automatic
        // news-list loading.
        return preferences.getBoolean("isOnlyWIFILoaddata", true);
    }

    public static void setOnlyWifiLocation(Context context, boolean isOnlyWiFi) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();

        edit.putBoolean("isOnlyWifiLocation", isOnlyWiFi);
        edit.commit();
    }

    public static boolean isOnlyWifiLocation(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        return preferences.getBoolean("isOnlyWifiLocation", true);
    }

    public static void setOnlyWifiLoadImage(Context context, boolean isOnlyWiFi) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();

        edit.putBoolean("isOnlyWifiLoadImage", isOnlyWiFi);
        edit.commit();
    }

    public static boolean isOnlyWifiLoadImage(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        return preferences.getBoolean("isOnlyWifiLoadImage", true);
    }

    public static boolean isShowPicture(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        // The key is spelled is_show_pictrue here and in setShowPicture; both must change together
        // or stored choices are lost.
        return preferences.getBoolean("is_show_pictrue", true);
    }

    public static void setShowPicture(Context context, boolean isShow) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();

        edit.putBoolean("is_show_pictrue", isShow);
        edit.commit();
    }

    public static boolean isAutoLoadNewsList(Context context) {
        SharedPreferences preferences = context
                .getSharedPreferences(tag, Context.MODE_PRIVATE);
        return preferences.getBoolean("is_auto_load_newslist", true);
    }

    public static void setAutoLoadNewsList(Context context,
            boolean isAutoLoadNewsList) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();

        edit.putBoolean("is_auto_load_newslist", isAutoLoadNewsList);
        edit.commit();
    }

    public static boolean isHaveCityTable(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        // No method here clears this flag, so once markHaveCityTable runs it stays true for the
        // life of the preferences file.
        return preferences.getBoolean("is_have_city_table", false);
    }

    public static void markHaveCityTable(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();

        edit.putBoolean("is_have_city_table", true);
        edit.commit();
    }

    /**
     * Both max-id methods are synchronized on the NewsAppUtils class, so a read never overlaps a
     * write through this pair; the other accessors take no lock.
     */
    public synchronized static long getLocalMaxNewsId(Context context) {

        long max = 0;
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        max = preferences.getLong("local_max_news_id", 0);
        // A stored id above 99999999 reads as 0: 100000000 gives 0, while 99999999 is returned
        // unchanged. The stored value itself is not altered.
        if (max > 99999999) {
            max = 0;
        }
        return max;
    }

    public synchronized static void setLocalMaxNewsId(Context context,
            long maxId) {

        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        // Stored as given; the cap to 0 applies only when reading.
        edit.putLong("local_max_news_id", maxId);
        edit.commit();
    }

    public static void updateAutoLoadDataTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();

        // Writes the same key as setAutoLoadDataTime, using the current time in milliseconds;
        // getAutoLoadDataTime returns 0 until either has run.
        Time time = new Time();
        time.setToNow();
        edit.putLong("auto_load_data_time", time.toMillis(true));

        edit.commit();
    }

    public static void setStartLocationTime(Context context, long time) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();

        edit.putLong("start_location_time", time);
        edit.commit();
    }

    public static long getStartLocationTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        // 0 means no start time has been stored.
        return preferences.getLong("start_location_time", 0);
    }

    public static void setAutoLoadDataTime(Context context, long time) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();

        edit.putLong("auto_load_data_time", time);

        edit.commit();
    }

    public static long getAutoLoadDataTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        return preferences.getLong("auto_load_data_time", 0);
    }

    // 当前时间的秒
    public static long currentTimeSeconds() {
        Time time = new Time();
        time.setToNow();
        // Integer division truncates, so 1,234,567 ms gives 1,234 s.
        return time.toMillis(true) / 1000;
    }

    // 比现在少两天的时间的秒
    public static long timeSecondsTwoDaysAgo() {
        Time time = new Time();
        time.setToNow();
        // Going through Calendar subtracts two calendar days, which equals 172,800 s except across
        // a daylight-saving change; e.g. 1,000,000,000 s becomes 999,827,200 s.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time.toMillis(true));
        cal.add(Calendar.DAY_OF_MONTH, -2);
        return cal.getTimeInMillis() / 1000;
    }

    public static boolean hasNewsUpdate(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        return preferences.getBoolean("news_haveupdate_query", false);
    }

    public static void setNewsHaveUpdate(Context context, boolean isUpdated) {

        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("news_haveupdate_query", isUpdated);
        edit.commit();
    }

    public static boolean isWeatherUpdated(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        // As with the city table flag, only markWeatherUpdated writes this key and it writes true,
        // so it never returns to false through this class.
        return preferences.getBoolean("weather_update", false);
    }

    public static void markWeatherUpdated(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("weather_update", true);
        edit.commit();
    }

    public static long getServerTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        // 0 until setServerTime has run; HttpUtil.fetchWeather calls that setter on each request.
        return preferences.getLong("server_time", 0);
    }
    /**
     * putLong unboxes the Long, so a null argument throws NullPointerException; fetchWeather
     * passes a primitive long, which autoboxes.
     */
    public static void setServerTime(Context context,Long serverTime) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong("server_time", serverTime);
        edit.commit();
    }

    public static int getDayOfYear(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        // -1 until setDayOfYear has stored a value.
        return preferences.getInt("day_of_year", -1);
    }

    public static void setDayOfYear(Context context, int day_of_year) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("day_of_year", day_of_year);
        edit.commit();
    }

    public static void setNewsTextStatus(Context context, int status) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("news_textstatus", status);
        edit.commit();
    }

    public static int getNewsTextStatus(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                tag, Context.MODE_PRIVATE);
        // Defaults to 1 when no status has been set.
        return preferences.getInt("news_textstatus", 1);
    }

    public static void deleteRecursively(File fileOrDirectory) {
        // Files are deleted directly; a directory has its children deleted depth first and is then
        // deleted itself, also when listFiles returns null or an empty array; a path that is
        // neither, such as one that does not exist, is left alone.
        if (fileOrDirectory.isFile()) {
            fileOrDirectory.delete();
        } else if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null && files.length != 0) {
                for (File child : files)
                    deleteRecursively(child);
                fileOrDirectory.delete();
            } else {
                fileOrDirectory.delete();
            }
        }

    }

    public static String getExternalStorageDir() {
        // Returns null unless the state is exactly MEDIA_MOUNTED, so a card mounted read-only also
        // gives null; callers must check before building paths.
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);

        if (sdCardExist) {
            return Environment.getExternalStorageDirectory().toString();
        } else {
            return null;
        }

    }

}
