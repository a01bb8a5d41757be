/*
 * Tests the weather card, the first row of the widget's list. With a region stored in preferences,
 * the card shows the fetched weather as texts and digit images; offline, it reads back the rows
 * WeatherDb stored; a missing region, an unknown city or a failed fetch shows a failure text. The
 * private parseWeather is driven by reflection, and the temperature digits and the next 7 o'clock
 * update time are tested directly. WeatherUtil.currentWeather and updateStatus are static, so
 * setUp clears them before each test.
 */
package com.eltavo.freeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.eltavo.freeme.Widget.ServiceInfomationRemote;
import com.eltavo.freeme.common.NewsAppUtils;
import com.eltavo.freeme.common.WeatherDb;
import com.eltavo.freeme.common.WeatherUtil;
import com.eltavo.freeme.model.UpdateRecord;
import com.eltavo.freeme.util.UpdateCheckTask;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    @Before
    public void setUp() throws Exception {
        Device.boot();
        WeatherUtil.currentWeather = null;
        WeatherUtil.updateStatus = "";
    }

    @After
    public void tearDown() {
        Device.shutdown();
    }

    private static void region(String region) {
        // The card reads its region from this key; commit writes synchronously, so the value is in
        // place before the widget renders.
        Device.app().getSharedPreferences("NewsAppUtils", Context.MODE_PRIVATE).edit()
                .putString("location_region", region).commit();
    }

    private static int weatherRequests() {
        int n = 0;
        // Counting requests to the weather host by prefix shows exactly how many fetches a step
        // makes.
        for (String r : Device.server.requests) if (r.startsWith("vip.778899.cn")) n++;
        return n;
    }

    @Test
    public void cardShowsTheFetchedWeatherAndTheDailyTimerFetchesAgain() throws Exception {
        region("北京市");
        int id = Device.placeWidget();
        Device.Collection list = new Device.Collection(ServiceInfomationRemote.class, id, R.id.infomation_list);
        // Rows are rendered again until the first one names the city; a stored region "北京市" is
        // shown as "北京".
        List<View> rows = list.showUntil(r -> Device.texts(r.get(0)).contains("北京"));
        assertEquals("北京 | 晴 | -3℃~8℃ | 北风2级 | " + WeatherUtil.currentWeather.getWeatherDate() + " | "
                + WeatherUtil.currentWeather.getDayOfWeek(), Device.texts(rows.get(0)));
        View card = rows.get(0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.weather_sign).getVisibility());
        // A visible sign, digit t_2 and a hidden second digit mean -2℃ by the digit rules in the
        // temperature test below.
        assertEquals(R.drawable.t_2, resId(card, R.id.weather_current_temperature_num1));
        assertEquals(View.GONE, card.findViewById(R.id.weather_current_temperature_num2).getVisibility());
        assertEquals(R.drawable.sun, shadowOf(card.findViewById(R.id.weather_main).getBackground()).getCreatedFromResId());
        assertTrue(NewsAppUtils.isWeatherUpdated(Device.app()));
        assertTrue(NewsAppUtils.getServerTime(Device.app()) > 0);

        // the daily timer's run fetches again for the stored region
        int before = weatherRequests();
        // Running the timer task directly, with null as its second argument, must make exactly one
        // more weather request for the stored region.
        new UpdateCheckTask(Device.app(), null).run();
        assertEquals(before + 1, weatherRequests());
    }

    @Test
    public void offlineCardReadsStoredWeatherWithTheSameTextsAndFailsWithoutIt() throws Exception {
        region("北京市");
        WeatherUtil.refresh(Device.app());
        // Settles until a row for the city exists, querying by the shortened name; each cursor is
        // closed after counting.
        Device.settle(() -> {
            Cursor c = WeatherDb.queryWeather(Device.app(), "北京");
            int n = c.getCount();
            c.close();
            return n > 0;
        });
        UpdateRecord fetched = WeatherUtil.currentWeather;
        // The fetched record is kept for comparison, and the in-memory copy is cleared so that the
        // offline card must read the database.
        WeatherUtil.currentWeather = null;
        Device.offline();
        int id = Device.placeWidget();
        Device.Collection list = new Device.Collection(ServiceInfomationRemote.class, id, R.id.infomation_list);
        View card = list.show().get(0);
        assertEquals("北京 | " + fetched.getDescription() + " | " + fetched.getTempRange() + " | 北风2级 | "
                + fetched.getWeatherDate() + " | " + fetched.getDayOfWeek(), Device.texts(card));

        WeatherUtil.currentWeather = null;
        region("上海市");
        // Shanghai has no stored row and the device is offline, so a fresh Collection for it shows
        // only the failure text.
        Device.Collection other = new Device.Collection(ServiceInfomationRemote.class, id, R.id.infomation_list);
        assertEquals("获取天气失败", Device.texts(other.show().get(0)));
    }

    @Test
    public void noRegionUnknownCityOrAFailedFetchShowTheFailureText() throws Exception {
        int id = Device.placeWidget();
        Device.Collection list = new Device.Collection(ServiceInfomationRemote.class, id, R.id.infomation_list);
        // With no region stored, the first row fails while r.size() > 2 waits until the rest of
        // the list is rendered as well.
        list.showUntil(r -> Device.texts(r.get(0)).equals("获取天气失败") && r.size() > 2);
        // the refresh button tries again
        WeatherUtil.currentWeather = null;
        region("拉萨市");
        Device.broadcast(new android.content.Intent("com.eltavo.freeme.title.TITLE_ACTION_FRESH_LIST")
                .putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Still empty right after the broadcast, so the retry has not finished within the
        // broadcast itself.
        assertEquals("", WeatherUtil.updateStatus);
        list.showUntil(r -> Device.texts(r.get(0)).equals("获取天气失败") && WeatherUtil.updateStatus.equals("failed"));

        // An unknown city gives 1 while online; offline, the fetch gives -1, sets the status to
        // "failed" and stores no row.
        assertEquals(1, WeatherUtil.fetchWeather(Device.app(), "火星"));
        Device.offline();
        assertEquals(-1, WeatherUtil.fetchWeather(Device.app(), "北京"));
        assertEquals("failed", WeatherUtil.updateStatus);
        Cursor c = WeatherDb.queryWeather(Device.app(), "北京");
        assertEquals(0, c.getCount());
        c.close();
    }

    private static UpdateRecord parse(String weather) throws Exception {
        return parse(0, weather);
    }

    private static UpdateRecord parse(int result, String weather) throws Exception {
        // The method is private and static, so it is opened by reflection and invoked with a null
        // receiver; the 7 passed in comes back as getCode.
        Method m = WeatherUtil.class.getDeclaredMethod("parseWeather", String.class, int.class);
        m.setAccessible(true);
        // A result of 0 is the success case; parse(1, ...) below shows that any other result gives
        // null.
        String json = new org.json.JSONObject().put("result", result).put("desc", "ok").put("Weather", weather).toString();
        return (UpdateRecord) m.invoke(null, json, 7);
    }

    @Test
    public void parseWeatherReadsTheFullAndTheShortCurrentPart() throws Exception {
        // Six fields separated by '|'; the icon names "2.gif" and "7.gif" give bg 2 and icon2 7.
        String head = "城市:杭州|更新时间:03月01日 08:00|天气:阴|5℃~12℃|图标1:2.gif|图标2:7.gif|";
        UpdateRecord full = parse(head + "实况:今日实况：气温：9℃；风向：西风1级；湿度：70%|空气质量：良|少雨");
        assertEquals("杭州", full.getCity());
        assertEquals("阴", full.getDescription());
        assertEquals("5℃~12℃", full.getTempRange());
        assertEquals(2, full.getBg());
        assertEquals(7, full.getIcon2());
        assertEquals("9℃", full.getCurTemp());
        assertEquals("西风1级", full.getWind());
        assertEquals("70%", full.getCurHumidity());
        assertEquals(7, full.getCode());
        // "暂无" instead of the full current part leaves the current temperature and wind empty
        // rather than failing.
        UpdateRecord shortPart = parse(head + "实况:暂无|空气质量：良|少雨");
        assertEquals("", shortPart.getCurTemp());
        assertEquals("", shortPart.getWind());
        assertNull(parse(1, head + "实况:暂无|空气质量：良|少雨"));
        // too few fields or an icon that is not a number: no weather, as for a failed answer
        assertNull(parse("城市:杭州|更新时间:03月01日 08:00|天气:阴"));
        assertNull(parse(head.replace("2.gif", "晴.gif") + "实况:暂无|空气质量：良|少雨"));
    }

    private static int resId(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void temperatureDigitsForNegativeOneAndTwoDigits() {
        String[] temps = {"-15℃", "7℃", "23℃"};
        // Each row gives sign visibility, first digit image, second digit visibility and second
        // digit image, with 0 meaning the last is not checked; for example "-15℃" gives a sign,
        // t_1 and t_5.
        int[][] expect = {{View.VISIBLE, R.drawable.t_1, View.VISIBLE, R.drawable.t_5},
                {View.GONE, R.drawable.t_7, View.GONE, 0}, {View.GONE, R.drawable.t_2, View.VISIBLE, R.drawable.t_3}};
        for (int i = 0; i < temps.length; i++) {
            // A fresh RemoteViews for each case keeps images set by one case out of the next.
            RemoteViews rv = new RemoteViews(Device.app().getPackageName(), R.layout.weather_layout);
            WeatherUtil.updateWidgetTemperature(rv, temps[i]);
            View v = rv.apply(Device.app(), new FrameLayout(Device.app()));
            assertEquals(expect[i][0], v.findViewById(R.id.weather_sign).getVisibility());
            assertEquals(expect[i][1], resId(v, R.id.weather_current_temperature_num1));
            assertEquals(expect[i][2], v.findViewById(R.id.weather_current_temperature_num2).getVisibility());
            if (expect[i][3] != 0) assertEquals(expect[i][3], resId(v, R.id.weather_current_temperature_num2));
        }
        // the empty temperature stored from a short current part leaves the digits as they are
        RemoteViews rv = new RemoteViews(Device.app().getPackageName(), R.layout.weather_layout);
        WeatherUtil.updateWidgetTemperature(rv, "");
        View v = rv.apply(Device.app(), new FrameLayout(Device.app()));
        // An empty temperature sets no image, so the first digit keeps no drawable.
        assertNull(((ImageView) v.findViewById(R.id.weather_current_temperature_num1)).getDrawable());
    }

    @Test
    public void nextUpdateIsSevenTodayBeforeSevenElseTomorrow() {
        Calendar c = Calendar.getInstance();
        // Calendar.set leaves milliseconds untouched, so only the fields asserted below are
        // compared; 5:30 comes before 7, so the update falls on the same day at 7.
        c.set(2026, Calendar.DECEMBER, 31, 5, 30, 0);
        Calendar next = Calendar.getInstance();
        next.setTime(WeatherUtil.nextUpdateTime(c.getTimeInMillis()));
        assertEquals(31, next.get(Calendar.DAY_OF_MONTH));
        assertEquals(7, next.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.HOUR_OF_DAY, 9);
        // At 9:30 on the year's last day, the next 7:00 rolls over into the following year, day 1,
        // minute 0.
        next.setTime(WeatherUtil.nextUpdateTime(c.getTimeInMillis()));
        assertEquals(2027, next.get(Calendar.YEAR));
        assertEquals(1, next.get(Calendar.DAY_OF_MONTH));
        assertEquals(7, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, next.get(Calendar.MINUTE));
    }
}
