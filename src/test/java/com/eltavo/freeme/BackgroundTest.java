/*
 * Robolectric tests of the app's background work: boot and alarm scheduling, the periodic data
 * load and its version checks, the fallback news source, network-dependent loading and the update
 * check, crash logging and upload, and the account authenticator with two custom views. Each test
 * boots the simulated device and shuts it down afterwards. The tests drive the app through
 * broadcasts and direct calls, then check preferences, provider rows, scheduled alarms, the test
 * server's request log and files on external storage. Private AlarmScheduler steps and private
 * fields are reached through reflection.
 */
package com.eltavo.freeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltavo.freeme.UI.CusScrollView;
import com.eltavo.freeme.UI.CusTextView;
import com.eltavo.freeme.Widget.NewsAppWidgetProvider2;
import com.eltavo.freeme.authenticator.AccountAuthenticator;
import com.eltavo.freeme.authenticator.AuthenticationService;
import com.eltavo.freeme.authenticator.AuthenticatorActivity;
import com.eltavo.freeme.common.AlarmScheduler;
import com.eltavo.freeme.common.CrashHandler;
import com.eltavo.freeme.common.NewsAppUtils;
import com.eltavo.freeme.common.ProviderContract;
import com.eltavo.freeme.news.cache.NewsCache;
import com.eltavo.freeme.nearby.NearbyDao;
import com.eltavo.freeme.updateself.UpdateSelfService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class BackgroundTest {

    @Before
    public void setUp() throws Exception {
        Device.boot();
    }

    @After
    public void tearDown() {
        Device.shutdown();
    }

    private static AlarmManager alarms() {
        return (AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void bootSchedulesBothAlarmsAndResetsTheWidgetsLoading() throws Exception {
        int id = Device.placeWidget();
        // The widget's loading status is set to 0 before boot, so the 1 read afterwards shows that
        // the boot broadcast reset it.
        Device.app().getSharedPreferences("widgetXml", 0).edit().putInt(id + "_loadingOldStatus", 0).commit();
        Device.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, Device.app().getSharedPreferences("widgetXml", 0).getInt(id + "_loadingOldStatus", -1));
        // Two alarms, location and data load. The location alarm falls within 30 minutes and the
        // load alarm within 120.
        assertEquals(2, shadowOf(alarms()).getScheduledAlarms().size());
        long now = System.currentTimeMillis();
        long location = NewsAppUtils.getStartLocationTime(Device.app());
        long load = NewsAppUtils.getAutoLoadDataTime(Device.app());
        assertTrue(location > now && location <= now + 30 * 60000);
        assertTrue(load > now && load <= now + 120 * 60000);
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        // clear zeroes seconds and milliseconds, matching the stepped times. month is a zero-based
        // Calendar constant.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    private static long step(String name, int year, int month, int day, int hour, int minute) throws Exception {
        // Calls a private static AlarmScheduler step through reflection. It takes a Time and
        // returns its next time in milliseconds. Time.set takes second, minute, hour, day, month,
        // year, with second 0.
        Method method = AlarmScheduler.class.getDeclaredMethod(name, Time.class);
        method.setAccessible(true);
        Time time = new Time();
        time.set(0, minute, hour, day, month, year);
        return (Long) method.invoke(null, time);
    }

    @Test
    public void alarmStepsCrossMonthAndYearEndsAndLeapDays() throws Exception {
        String shortStep = "advanceByShortInterval";
        String longStep = "advanceByLongInterval";
        // The short step adds 30 minutes and the long step two hours. 23:45 on a year's last day
        // gives 00:15 on the first of the next. 23:40 on 28 February gives 1 March in a common
        // year and 29 February in a leap year.
        assertEquals(at(2027, Calendar.JANUARY, 1, 0, 15), step(shortStep, 2026, Calendar.DECEMBER, 31, 23, 45));
        assertEquals(at(2027, Calendar.MARCH, 1, 0, 10), step(shortStep, 2027, Calendar.FEBRUARY, 28, 23, 40));
        assertEquals(at(2028, Calendar.FEBRUARY, 29, 0, 10), step(shortStep, 2028, Calendar.FEBRUARY, 28, 23, 40));
        assertEquals(at(2026, Calendar.MAY, 1, 0, 5), step(shortStep, 2026, Calendar.APRIL, 30, 23, 35));
        assertEquals(at(2027, Calendar.JANUARY, 1, 0, 50), step(longStep, 2026, Calendar.DECEMBER, 31, 22, 50));
        assertEquals(at(2028, Calendar.FEBRUARY, 29, 0, 0), step(longStep, 2028, Calendar.FEBRUARY, 28, 22, 0));
        // a stored time in the past steps on until it is not
        long past = System.currentTimeMillis() / 60000 * 60000 - 95 * 60000;
        AlarmScheduler.scheduleLocationAlarm(Device.app(), past);
        long next = NewsAppUtils.getStartLocationTime(Device.app());
        assertTrue(next >= System.currentTimeMillis() - 1000 && next < System.currentTimeMillis() + 30 * 60000);
        assertEquals(0, (next - past) % (30 * 60000));
    }

    private static int rows(android.net.Uri uri) {
        // Counts every row that the provider returns for the URI.
        Cursor c = Device.app().getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Waits for the load under way to end, since a load asked for during another is dropped. */
    private static void endOfLoad() throws Exception {
        ((Thread) Device.field(com.eltavo.freeme.Application.NewsApplication.autoLoadDataManager, "loadThread")).join(20000);
    }

    @Test
    public void loadDataAlarmLoadsEachListByVersionOnWifiAndReschedules() throws Exception {
        Device.broadcast(new Intent("com.zhuoyi.news.loaddata.alarm"));
        // The settle ends only when the nearby search version is 2, news rows exist and both
        // alarms are scheduled again, which marks the load as finished.
        Device.settle(() -> NearbyDao.getNearbySearchVersion(Device.app()) == 2 && rows(ProviderContract.NEWS_URI) > 0
                && shadowOf(alarms()).getScheduledAlarms().size() == 2);
        assertEquals(2, NewsCache.getTypesVersion(Device.app()));
        assertEquals(2, Device.app().getSharedPreferences("NewsAppUtils", 0).getInt("sourcesversion", 0));
        assertEquals(2, Device.app().getSharedPreferences("NewsAppUtils", 0).getInt("infaddressversion", 0));
        assertEquals(2, rows(ProviderContract.SOURCE_INF_ADDRESS_URI));
        assertEquals(2, rows(ProviderContract.SEARCH_URI));
        assertTrue(NewsAppUtils.getAutoLoadDataTime(Device.app()) > System.currentTimeMillis());
        // The first request carries the AppInfo values: empty imsi, version 1.0, release 15,
        // screen 470x320, and cver=0 because no version is stored yet.
        assertTrue(Device.server.requests.contains(
                "news.example/news/categoryList?imsi=&softVersion=1.0&androidVersion=15&lcd=470x320&format=json&td=TYD000&cver=0"));

        // the next load sends the stored versions, and the server has nothing newer
        endOfLoad();
        int before = Device.server.requests.size();
        Device.broadcast(new Intent("com.zhuoyi.news.loaddata.alarm"));
        Device.settle(() -> {
            List<String> sent = new ArrayList<>(Device.server.requests);
            // The second load is counted as sent once more than three new requests exist and one
            // categoryList request ends with the stored cver=2.
            return sent.size() > before + 3
                    && sent.subList(before, sent.size()).stream().anyMatch(r -> r.contains("categoryList") && r.endsWith("cver=2"));
        });
        Device.settle(300);
        // Still 2 rows: the server had nothing newer, so nothing was added again.
        assertEquals(2, rows(ProviderContract.SOURCE_INF_ADDRESS_URI));
    }

    private static String latestTitle(int category) {
        Cursor c = Device.app().getContentResolver().query(android.content.ContentUris.withAppendedId(ProviderContract.TYPES_URI, category),
                new String[] {"news_title"}, null, null, null);
        String title = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return title;
    }

    @Test
    public void withTheNewsServerDownTheSyncFillsACategoryFromTheOtherSource() throws Exception {
        // one sync at a time: an earlier test's may still be on its way
        java.lang.reflect.Field sync = NewsCache.class.getDeclaredField("syncThread");
        sync.setAccessible(true);
        if (sync.get(null) != null) ((Thread) sync.get(null)).join(20000);
        Device.server.failHosts.add("news.example");
        Device.broadcast(new Intent("com.zhuoyi.news.loaddata.alarm"));
        // With the news host failing, categories 1 and 2 still get latest titles, which come from
        // the other source.
        Device.settle(() -> "全国铁路迎来客流高峰".equals(latestTitle(1)) && "量子计算取得新进展".equals(latestTitle(2)));
    }

    @Test
    public void mobileDataLoadsOnlyWithWifiOnlyNewsOffAndWifiAlsoChecksForAnUpdate() throws Exception {
        // On mobile data, with only-Wi-Fi loading left on, the alarm sends no request at all.
        // Turning the setting off lets the same alarm load.
        Device.network(ConnectivityManager.TYPE_MOBILE, true);
        Device.broadcast(new Intent("com.zhuoyi.news.loaddata.alarm"));
        Device.settle(300);
        assertTrue(Device.server.requests.isEmpty());
        NewsAppUtils.setOnlyWifiLoadData(Device.app(), false);
        Device.broadcast(new Intent("com.zhuoyi.news.loaddata.alarm"));
        Device.settle(() -> NearbyDao.getNearbySearchVersion(Device.app()) == 2 && rows(ProviderContract.NEWS_URI) > 0);
        endOfLoad();

        Device.wifi();
        Device.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.settle(() -> {
            // peekNextStartedService reads the started service without removing it from the queue.
            Intent started = shadowOf(Device.app()).peekNextStartedService();
            return started != null && started.getComponent().getClassName().equals(UpdateSelfService.class.getName());
        });
    }

    private static File crashDir() {
        return new File(CrashHandler.externalDir + "/EltaVoFreeMe/crash");
    }

    private static File report(String name, int size) throws Exception {
        crashDir().mkdirs();
        File file = new File(crashDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    @Test
    public void crashIsWrittenWithItsCausesAndHandedOn() throws Exception {
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        // The test's default handler records what reaches it. The assertion shows that
        // CrashHandler passes the crash on after writing it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        CrashHandler.getInstance().init(Device.app());
        // Emptying the crash directory first means only this crash's log can match below.
        NewsAppUtils.deleteRecursively(crashDir());
        RuntimeException crash = new RuntimeException("outer", new IllegalStateException("inner cause"));
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), crash);
        // Any other throwable handed on is printed to help find why the test failed.
        for (Throwable t : handedOn) if (t != crash) t.printStackTrace(System.out);
        assertTrue(handedOn.contains(crash));
        int written = 0;
        for (File log : crashDir().listFiles()) {
            String text = new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8");
            if (text.contains("java.lang.RuntimeException: outer")) {
                // The name is the package, then "_crash-", the date and time with dashes, and a
                // number.
                assertTrue(log.getName().matches("com\\.eltavo\\.freeme_crash-\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d-\\d+\\.log"));
                assertTrue(text.contains("Caused by: java.lang.IllegalStateException: inner cause"));
                written++;
            }
        }
        assertEquals(1, written);
        // Resetting the default handler keeps this test's handler out of later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void reportsUploadOnConnectivityDeletingWhatTheServerTook() throws Exception {
        NewsAppUtils.deleteRecursively(crashDir());
        File small = report("a.log", 100);
        // A 1.5 MB report waits for Wi-Fi, while the two small ones are uploaded on mobile data
        // and deleted.
        File large = report("b.log", 1536 * 1024);
        File other = report("c.log", 200);
        // on mobile data the large one waits for Wi-Fi, the others are taken and deleted
        Device.network(ConnectivityManager.TYPE_MOBILE, true);
        Device.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.settle(() -> !small.exists() && !other.exists());
        assertTrue(large.exists());
        assertTrue(new File(Device.server.reportDir, "a.log").exists());
        // the server down: nothing is deleted
        Device.wifi();
        // With the report host failing, the upload fails and no report is deleted.
        Device.server.failHosts.add("203.0.113.10");
        CrashHandler.reportCrashes(Device.app());
        assertTrue(large.exists());
        // a server that answers with an empty body: nothing is deleted either
        com.sun.net.httpserver.HttpServer empty = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", ex -> { ex.getRequestBody().readAllBytes(); ex.sendResponseHeaders(200, -1); ex.close(); });
        empty.start();
        System.setProperty("http.proxyPort", String.valueOf(empty.getAddress().getPort()));
        CrashHandler.reportCrashes(Device.app());
        empty.stop(0);
        assertTrue(large.exists());
        Device.wifi();
        Device.server.failHosts.clear();
        CrashHandler.reportCrashes(Device.app());
        assertFalse(large.exists());
        // The full 1.5 MB arrived, so the large report was sent whole before being deleted.
        assertEquals(1536 * 1024, new File(Device.server.reportDir, "b.log").length());
    }

    private static List<String> drawnTexts(Canvas canvas) {
        // Collects, in order, every text string drawn on the canvas.
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) texts.add(shadowOf(canvas).getDrawnTextEvent(i).text);
        return texts;
    }

    @Test
    public void accountAuthenticatorAndCustomViews() throws Exception {
        AuthenticationService service = Robolectric.setupService(AuthenticationService.class);
        assertNotNull(service.onBind(new Intent("android.accounts.AccountAuthenticator")));
        AccountAuthenticator authenticator = new AccountAuthenticator(Device.app());
        // addAccount gives an empty bundle and getAuthToken gives null, so the authenticator adds
        // no account.
        Bundle added = authenticator.addAccount(null, "com.eltavo.freeme", null, null, null);
        assertTrue(added.isEmpty());
        assertNull(authenticator.getAuthToken(null, new Account("a", "com.eltavo.freeme"), null, null));

        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The first child of the activity's content root is the CusTextView.
        CusTextView text = (CusTextView) root.getChildAt(0);
        text.layout(0, 0, 25, 120);
        Canvas canvas = new Canvas(Bitmap.createBitmap(25, 120, Bitmap.Config.ARGB_8888));
        text.draw(canvas);
        // legacy measuring counts one unit a character: the 23 characters wrap at 10 units into
        // 10, 10 and 3, drawn after the TextView's own (empty) text in the layout's stroke
        assertEquals(Arrays.asList("", "德是滴是滴撒的撒分工", "会尽快阿德是滴是滴撒", "的撒的"), drawnTexts(canvas));
        // The lines are drawn in opaque colour 0xFF1565C0 with a stroke width of 1.
        assertEquals(0xFF1565C0, shadowOf(canvas).getDrawnTextEvent(1).paint.getColor());
        assertEquals(1f, shadowOf(canvas).getDrawnTextEvent(1).paint.getStrokeWidth(), 0.001f);
        // with its own text, at 5 units: five lines of at most five characters
        text.setText("正文");
        text.layout(0, 0, 20, 120);
        canvas = new Canvas(Bitmap.createBitmap(20, 120, Bitmap.Config.ARGB_8888));
        text.draw(canvas);
        assertEquals(Arrays.asList("正文", "德是滴是滴", "撒的撒分工", "会尽快阿德", "是滴是滴撒", "的撒的"), drawnTexts(canvas));

        View scroll = LayoutInflater.from(activity).inflate(R.layout.layout_read_news_detail, null).findViewById(R.id.news_scroll);
        assertTrue(scroll instanceof CusScrollView);
        // a move that is not a one-finger drag is passed on but reported as unhandled
        scroll.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The down is sent first so that the move belongs to a gesture.
        assertFalse(scroll.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 5, 5, 0)));
    }
}
