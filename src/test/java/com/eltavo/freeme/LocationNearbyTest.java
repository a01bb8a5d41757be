package com.eltavo.freeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltavo.freeme.Widget.NewsAppWidgetProvider2;
import com.eltavo.freeme.Widget.ServiceInfomationRemote;
import com.eltavo.freeme.Widget.ServiceNearbyRemote;
import com.eltavo.freeme.Widget.ServiceNearbyRemote_EX;
import com.eltavo.freeme.common.NewsAppUtils;
import com.eltavo.freeme.common.WeatherUtil;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LocationNearbyTest {
    /**
     * Keys under the location property prefix that fix sets; tearDown clears each one so the next
     * test starts with no fix.
     */
    private static final String[] FIX = {"lat", "lng", "address", "province", "city"};

    @Before
    public void setUp() throws Exception {
        Device.boot();
        // Static caches outlive a test in the same JVM, so they are emptied before each test.
        NewsAppWidgetProvider2.cachedItems = null;
        WeatherUtil.currentWeather = null;
        WeatherUtil.updateStatus = "";
    }

    @After
    public void tearDown() {
        for (String key : FIX) System.clearProperty("baidu.location." + key);
        Device.shutdown();
    }

    /** A network fix in a city inside a province, as a device gives it. */
    private static void fix() {
        // The latitude and longitude are read back unchanged as strings from NewsAppUtils, so the
        // test compares them as text.
        System.setProperty("baidu.location.lat", "23.135");
        System.setProperty("baidu.location.lng", "113.321");
        System.setProperty("baidu.location.address", "广东省广州市天河区体育西路");
        System.setProperty("baidu.location.province", "广东省");
        System.setProperty("baidu.location.city", "广州市");
    }

    private static String address(int id) {
        return ((TextView) Device.widgetView(id).findViewById(R.id.location_address)).getText().toString();
    }

    private static int locationIcon(int id) {
        // Returns the drawable resource the location button's image was created from, which tells
        // the pressed icon from the normal one.
        return shadowOf(((ImageView) Device.widgetView(id).findViewById(R.id.location_btn)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void locationButtonAndAlarmSaveTheFixAndShowItsAddress() throws Exception {
        int id = Device.placeWidget();
        // Half a second lets the placement's background work finish before the first read.
        Device.settle(500);
        assertEquals("未定位", address(id));   // no fix: the old text stays

        fix();
        Device.app().sendBroadcast(new Intent("com.eltavo.freeme.title.TITLE_ACTION_LOCATION")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Runs a single main-looper task, the broadcast's delivery, so the pressed icon can be
        // seen before the location work finishes and restores the normal one.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        assertEquals(R.drawable.widget_location_pressed, locationIcon(id));
        // Waits for both the new address and the normal icon, which mark the end of the location
        // request.
        Device.settle(() -> address(id).equals("广东省广州市天河区体育西路") && locationIcon(id) == R.drawable.widget_location);
        assertEquals("广州市", NewsAppUtils.getLocationRegion(Device.app()));
        assertEquals("23.135", NewsAppUtils.getLocationLat(Device.app()));
        assertEquals("113.321", NewsAppUtils.getLocationLng(Device.app()));
        // the weather card shows the city's weather
        Device.Collection list = new Device.Collection(ServiceInfomationRemote.class, id, R.id.infomation_list);
        // Polls until the first row, the weather card, starts with the city name, because the
        // weather arrives from the server after the fix.
        View card = list.showUntil(r -> Device.texts(r.get(0)).startsWith("广州")).get(0);
        assertTrue(Device.texts(card).startsWith("广州 | 多云 | 15℃~23℃ | 南风1级 | "));
        assertEquals(R.drawable.t_2, shadowOf(((ImageView) card.findViewById(R.id.weather_current_temperature_num1)).getDrawable()).getCreatedFromResId());
        // The weather request went through the proxy to the replacement server with a city code in
        // its query.
        assertTrue(Device.server.requests.stream().anyMatch(r -> r.startsWith("vip.778899.cn") && r.contains("city=101280101")));

        // the location alarm asks again and reschedules itself
        AlarmManager am = (AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE);
        // Only the address changes, so the new text shows that the alarm asked for a new fix.
        System.setProperty("baidu.location.address", "广东省广州市越秀区");
        Device.broadcast(new Intent("com.zhuoyi.news.location.alarm"));
        Device.settle(() -> address(id).equals("广东省广州市越秀区"));
        // The alarm was set again, and the saved next start time lies in the future.
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
        assertTrue(NewsAppUtils.getStartLocationTime(Device.app()) > System.currentTimeMillis());
    }

    @Test
    public void onlyANetworkFixIsSavedAndNoNetworkKeepsTheOldText() throws Exception {
        int id = Device.placeWidget();
        Device.settle(500);
        assertEquals("", NewsAppUtils.getLocationRegion(Device.app()));   // no fix (type 62)
        fix();
        // Offline comes after the fix, so a fix is available but there is no network.
        Device.offline();
        Device.broadcast(new Intent("com.eltavo.freeme.title.TITLE_ACTION_LOCATION")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        Device.settle(500);
        // The fix is not saved: the text stays and the saved region is still empty.
        assertEquals("未定位", address(id));
        assertEquals("", NewsAppUtils.getLocationRegion(Device.app()));
    }

    @Test
    public void nearbyTabListsCategoriesAndWordsAndSearchesTheMapWeb() throws Exception {
        int id = Device.placeWidget();
        // The tab broadcast must make the nearby list visible before its two collections are
        // created.
        Device.broadcast(new Intent("com.eltavo.freeme.tabbar.ACTION_NEARBY").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertEquals(View.VISIBLE, Device.widgetView(id).findViewById(R.id.nearby_list).getVisibility());
        Device.Collection types = new Device.Collection(ServiceNearbyRemote.class, id, R.id.nearby_list_type);
        Device.Collection words = new Device.Collection(ServiceNearbyRemote_EX.class, id, R.id.nearby_list_type_ex);
        List<View> rows = types.show();
        // Four categories; the first is chosen by default and has the chosen background.
        assertEquals(4, rows.size());
        assertEquals("美食", Device.texts(rows.get(0)));
        assertEquals(R.drawable.nearby_type_choiced, shadowOf(rows.get(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.nearby_default11, shadowOf(((ImageView) rows.get(2).findViewById(R.id.type_icon)).getDrawable()).getCreatedFromResId());
        List<View> wordRows = words.show();
        // Three rows of up to two words each.
        assertEquals(3, wordRows.size());
        assertEquals("川菜 | 火锅", Device.texts(wordRows.get(0)));
        assertEquals("快餐", Device.texts(wordRows.get(2)));   // odd count: the last row has one word

        // Clicking the second category notifies the word list, so the next show reloads it with
        // that category's words and the categories mark the second as chosen.
        Device.click("com.eltavo.freeme.nearby.NEARBY_ACTION_SEARCH", types.remote.get(1));
        assertEquals("快捷酒店 | 星级酒店", Device.texts(words.show().get(0)));
        assertEquals(R.drawable.nearby_type_choiced, shadowOf(types.show().get(1).getBackground()).getCreatedFromResId());

        // The saved location is written straight into the preferences, so the URL's location and
        // region are known values.
        Device.app().getSharedPreferences("NewsAppUtils", Context.MODE_PRIVATE).edit()
                .putString("location_region", "北京市").putString("location_lat", "39.9")
                .putString("location_lng", "116.4").commit();
        Device.click("com.eltavo.freeme.nearby.NEARBY_ACTION_SEARCH_EX", words.remote.get(0));
        // The web activity has already started by the time click returns, so no settle is needed.
        Intent web = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The query is URL-encoded while the region is compared as plain text; getQueryParameter
        // decodes the query back to the word.
        assertEquals("http://api.map.baidu.com/place/search?query=" + Uri.encode("星级酒店")
                + "&location=39.9,116.4&radius=1000&region=北京市&output=html&src=tyd|freeme", web.getData().toString());
        assertEquals("星级酒店", web.getData().getQueryParameter("query"));
    }

    private static Intent searchWithMapVersion(String version) throws Exception {
        // Each call installs the same package name with a new version name, then runs the search
        // and waits for whatever activity it starts.
        PackageInfo map = new PackageInfo();
        map.packageName = "com.baidu.BaiduMap";
        map.versionName = version;
        shadowOf(Device.app().getPackageManager()).installPackage(map);
        com.eltavo.freeme.Application.NewsApplication.mapSearcher.search("加油站");
        return Device.startedActivity();
    }

    @Test
    public void mapAppFromVersionFiveGetsTheSearchElseTheWeb() throws Exception {
        // 6.1 and 10.2 get the app scheme and 4.9 the web; 10.2 fails a plain text comparison,
        // where "10.2" sorts before "5".
        assertEquals("bdapp", searchWithMapVersion("6.1").getScheme());
        assertEquals("http", searchWithMapVersion("4.9").getData().getScheme());
        assertEquals("bdapp", searchWithMapVersion("10.2").getScheme());
    }

    @Test
    public void aMapAppThatCannotBeStartedFallsBackToTheWebSearch() throws Exception {
        // Android's part: only what an installed app declares starts; here a browser does
        shadowOf(Device.app()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(Device.app().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(Device.app().getPackageManager()).addIntentFilterForActivity(browser, web);
        // The map app is installed but declares no activity, so its intent cannot start; only the
        // browser's http filter matches, and the search must fall back to the web URL.
        Intent started = searchWithMapVersion("6.1");
        assertEquals("http", started.getData().getScheme());
        assertEquals("加油站", started.getData().getQueryParameter("query"));
    }

    @Test
    public void mobileDataWithoutAnApnNameAndATabletWithoutMobileBothLocate() throws Exception {
        fix();
        // mobile data whose APN name the system does not give
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi goes down, and the mobile network is then built by hand without the extra-info
        // string that Device.network sets.
        Device.network(ConnectivityManager.TYPE_WIFI, false);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // The widget is placed after the network is set, so its first location request already
        // sees mobile data.
        int id = Device.placeWidget();
        Device.settle(() -> address(id).equals("广东省广州市天河区体育西路"));

        // a Wi-Fi-only tablet has no mobile network at all
        Device.wifi();
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        System.setProperty("baidu.location.address", "广东省广州市越秀区");
        Device.broadcast(new Intent("com.eltavo.freeme.title.TITLE_ACTION_LOCATION")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        Device.settle(() -> address(id).equals("广东省广州市越秀区"));
    }

    @Test
    public void refreshReloadsTheRadarListDroppingInactiveWords() throws Exception {
        int id = Device.placeWidget();
        Device.broadcast(new Intent("com.eltavo.freeme.tabbar.ACTION_NEARBY").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        Device.Collection types = new Device.Collection(ServiceNearbyRemote.class, id, R.id.nearby_list_type);
        Device.Collection words = new Device.Collection(ServiceNearbyRemote_EX.class, id, R.id.nearby_list_type_ex);
        types.show();
        words.show();
        Device.broadcast(new Intent("com.eltavo.freeme.title.TITLE_ACTION_FRESH_LIST")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // The progress bar shows as soon as broadcast returns, while the new lists arrive later.
        assertEquals(View.VISIBLE, Device.widgetView(id).findViewById(R.id.widget_progressbar).getVisibility());
        // The reloaded category list has two rows, and the word list drops to a single row.
        List<View> rows = types.showUntil(r -> r.size() == 2 && Device.texts(r.get(1)).equals("影院"));
        assertEquals("火锅 | 面馆", Device.texts(words.showUntil(r -> r.size() == 1).get(0)));
        // Waits until the first category's icon is no longer the default drawable, a sign that its
        // icon arrived after the list; each lookup calls show again because a notify may reload
        // the rows between calls.
        Device.settle(() -> types.show().get(0).findViewById(R.id.type_icon) != null
                && ((ImageView) types.show().get(0).findViewById(R.id.type_icon)).getDrawable() != null
                && shadowOf(((ImageView) types.show().get(0).findViewById(R.id.type_icon)).getDrawable()).getCreatedFromResId() != R.drawable.nearby_default11);
        // The progress bar is hidden by the time the icons are loaded.
        assertEquals(View.GONE, Device.widgetView(id).findViewById(R.id.widget_progressbar).getVisibility());
    }
}
