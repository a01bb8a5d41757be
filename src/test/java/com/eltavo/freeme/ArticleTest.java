/*
 * Robolectric tests of the article screen and of the app download path behind its banner. setUp
 * boots the simulated device, clears the ClientNotifier singleton, binds DownloadService and loads
 * the first news page. It then waits until both banner apps' logos are stored, so every test
 * starts with articles and banners in place. Each test opens CheckTheNewsActivity through open,
 * which waits for the article or an error toast, and drives it with clicks, touch events and keys.
 * The tests check started intents, toasts, notifications, provider rows and files in the download
 * directory, and the download tests also seed tasks in the "downloadSp" preferences and read the
 * test server's request log.
 */
package com.eltavo.freeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltavo.freeme.Download.DownloadService;
import com.eltavo.freeme.Download.DownloadUtils;
import com.eltavo.freeme.Widget.ShareDialog;
import com.eltavo.freeme.common.NewsAppUtils;
import com.eltavo.freeme.common.ProviderContract;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    @Before
    public void setUp() throws Exception {
        Device.boot();
        // The notifier is a static singleton. Setting its instance field to null drops what the
        // previous test left in it, so each test builds a fresh one.
        java.lang.reflect.Field notifier = com.eltavo.freeme.Download.ClientNotifier.class.getDeclaredField("instance");
        notifier.setAccessible(true);
        notifier.set(null, null);
        // Android's part: binding the article screen to the download service
        DownloadService service = Robolectric.setupService(DownloadService.class);
        // Registering the binder for this component makes the activity's bindService reach this
        // service instance, because Robolectric does not start services for a bind by itself.
        shadowOf(Device.app()).setComponentNameAndServiceForBindService(
                new ComponentName(Device.app(), DownloadService.class), service.onBind(null));
        // the news server's first page, with its banner apps and their logos
        new SelfServiceLoader(Device.app()).loadServiceNews(0, NewsAppUtils.currentTimeSeconds(), 1, NewsAppUtils.collectionUrl);
        // The logos arrive after the news rows, so waiting for both means the whole page is
        // stored.
        Device.settle(() -> logo(1) != null && logo(2) != null);
    }

    @After
    public void tearDown() {
        Device.shutdown();
    }

    private static byte[] logo(int app) {
        // Reads the logo blob of banner app 1 or 2. The result is null while that row is missing.
        Cursor c = Device.app().getContentResolver().query(ContentUris.withAppendedId(ProviderContract.BUTTON_WAY_URI, app),
                new String[] {"logo"}, null, null, null);
        byte[] logo = c.moveToFirst() ? c.getBlob(0) : null;
        c.close();
        return logo;
    }

    static long idOf(String title) {
        // The title must exist. With no match, moveToFirst fails and getLong throws, failing the
        // test.
        Cursor c = Device.app().getContentResolver().query(ProviderContract.NEWS_URI, new String[] {"_id"},
                "title = ?", new String[] {title}, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    static ActivityController<CheckTheNewsActivity> open(long id, int fromSubscribe) throws Exception {
        // Every test passes fromsubscribe 0. open waits until the scroll view shows, meaning the
        // article loaded, or until any toast appears, as for an unknown id.
        Intent intent = new Intent(Device.app(), CheckTheNewsActivity.class).putExtra("id", id).putExtra("fromsubscribe", fromSubscribe);
        ActivityController<CheckTheNewsActivity> controller = Robolectric.buildActivity(CheckTheNewsActivity.class, intent).setup();
        Device.settle(() -> controller.get().findViewById(R.id.news_scroll).getVisibility() == View.VISIBLE
                || ShadowToast.getTextOfLatestToast() != null);
        return controller;
    }

    private static String text(CheckTheNewsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static LinearLayout body(CheckTheNewsActivity a) {
        // The first child of news_content holds the body blocks: pictures and text views in their
        // order.
        return (LinearLayout) ((LinearLayout) a.findViewById(R.id.news_content)).getChildAt(0);
    }

    @Test
    public void articleShowsPlainAndBlockBodiesAndItsBanner() throws Exception {
        CheckTheNewsActivity plain = open(idOf("城市地铁新线今日开通"), 0).get();
        assertEquals("城市地铁新线今日开通", text(plain, R.id.news_title));
        assertEquals("本地新闻", text(plain, R.id.news_site));
        assertTrue(text(plain, R.id.news_publishtime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(View.GONE, plain.findViewById(R.id.subscribe_part).getVisibility());
        // the picture above the summary text
        assertEquals(2, body(plain).getChildCount());
        assertNotNull(body(plain).getChildAt(0).findViewById(R.id.content_image));
        assertTrue(((TextView) body(plain).getChildAt(1)).getText().toString().contains("新线全长二十公里"));
        // banner: app 1 is an installable app that is not installed, so it offers a download
        assertEquals(View.VISIBLE, plain.findViewById(R.id.news_extraapp_2).getVisibility());
        assertEquals("天气通", text(plain, R.id.extra_title));
        assertEquals("实时天气随时看", text(plain, R.id.extra_subtitle));
        assertEquals("下载", ((Button) plain.findViewById(R.id.extra_status)).getText().toString());

        // a tap on the plain article's picture: the picture takes no gesture, so the finger-up
        // reaches the scroll view, and the viewer opens at the picture
        View picture = body(plain).getChildAt(0).findViewById(R.id.content_image);
        View scroll = plain.findViewById(R.id.news_scroll);
        int[] at = new int[2];
        int[] from = new int[2];
        picture.getLocationInWindow(at);
        scroll.getLocationInWindow(from);
        float x = at[0] - from[0] + picture.getWidth() / 2f;
        float y = at[1] - from[1] + picture.getHeight() / 2f;
        // A down and an up at the same point with no time between them count as a tap.
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        Intent tapped = shadowOf(plain).getNextStartedActivity();
        assertEquals(CheckImageActivity.class.getName(), tapped.getComponent().getClassName());
        // INDEX 0 is the first picture in the article.
        assertEquals(0, tapped.getIntExtra("INDEX", -1));

        CheckTheNewsActivity blocks = open(idOf("冬季供暖全面启动"), 0).get();
        LinearLayout content = body(blocks);
        assertEquals(3, content.getChildCount());
        // trim removes whitespace around the block's text before comparing.
        assertEquals("今年供暖季比往年提前三天 。", ((TextView) content.getChildAt(0)).getText().toString().trim());
        assertNotNull(content.getChildAt(1).findViewById(R.id.content_image));
        // banner: app 2 is a link, with no status button; its click opens the link
        assertEquals(View.GONE, blocks.findViewById(R.id.extra_status).getVisibility());
        blocks.findViewById(R.id.news_extraapp_2).performClick();
        assertEquals("http://apps.example/browser", shadowOf(blocks).getNextStartedActivity().getDataString());

        // a picture's tap opens the image viewer at it
        content.getChildAt(1).findViewById(R.id.content_image).performClick();
        Intent viewer = shadowOf(blocks).getNextStartedActivity();
        assertEquals(CheckImageActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(0, viewer.getIntExtra("INDEX", -1));
        CheckImageActivity images = Robolectric.buildActivity(CheckImageActivity.class, viewer).setup().get();
        // The viewer shows its position as index plus one over the picture count, so one picture
        // reads "1/1".
        assertEquals("1/1", ((TextView) images.findViewById(R.id.imageindex)).getText().toString());

        // No row has this id, so the screen shows the "no such news" toast instead of an article.
        open(99999, 0);
        assertEquals("没有这条新闻", ShadowToast.getTextOfLatestToast());
    }

    private static MotionEvent fingers(int action, float spread) {
        // Builds a two-pointer event with both fingers at y 100 and x at 100 and 100 + spread, so
        // spread is the distance between the fingers. Moving from 100 to 130 widens the pinch by
        // 30 px, past the 20 px step.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + i * spread;
            coords[i].y = 100;
        }
        return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void pull(CheckTheNewsActivity a, float dy) {
        // A downward drag of dy px: down at y 100, up at 100 + dy. The main looper then runs 20 ms
        // of posted work, so the drag's effect shows before the next assertion.
        View scroll = a.findViewById(R.id.news_scroll);
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100 + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void pinchPullSubscribeOriginalAndShare() throws Exception {
        CheckTheNewsActivity a = open(idOf("冬季供暖全面启动"), 0).get();
        // a pinch wider than 20 px steps the text size up, saves it and tells the widget
        a.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        a.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 130));
        a.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130));
        // The last finger's ACTION_UP ends the gesture, and the text size step is applied then.
        a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals("大号字体", ShadowToast.getTextOfLatestToast());
        assertEquals(2, NewsAppUtils.getNewsTextStatus(Device.app()));
        // Text status 2 gives body text of 22 px.
        assertEquals(22f, ((TextView) body(a).getChildAt(0)).getTextSize(), 0.01f);
        assertTrue(shadowOf(Device.app()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.eltavo.freeme.setting.SETTING_ACTION_LIST_FRESH".equals(i.getAction())));

        // one pull past the top edge does nothing, the second opens the next (newer) article
        pull(a, 50);
        assertEquals("冬季供暖全面启动", text(a, R.id.news_title));
        pull(a, 50);
        Device.settle(() -> text(a, R.id.news_title).equals("城市地铁新线今日开通"));
        // past the newest there is none
        pull(a, 50);
        pull(a, 50);
        Device.settle(() -> "没有更多新闻了".equals(ShadowToast.getTextOfLatestToast()));

        // subscribe toggles the article's category
        a.findViewById(R.id.subscribe).performClick();
        // The article's category, row 1, was subscribed, so the click sets ischecked to 0 and the
        // button offers to subscribe again.
        Cursor c = Device.app().getContentResolver().query(ContentUris.withAppendedId(ProviderContract.TYPES_URI, 1),
                new String[] {"ischecked"}, null, null, null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
        assertEquals("订阅", text(a, R.id.subscribe));

        // view original opens the article's page
        a.findViewById(R.id.news_org).performClick();
        assertEquals("http://news.example/article/101", shadowOf(a).getNextStartedActivity().getDataString());

        // the menu key opens the share dialog with the article and its picture
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareDialog.class.getName(), share.getComponent().getClassName());
        assertEquals("城市地铁新线今日开通", share.getStringExtra("title"));
        assertEquals("http://news.example/article/101", share.getStringExtra("value"));
        // The share intent carries the article's picture as bytes, so it must not be empty.
        assertTrue(share.getByteArrayExtra("image").length > 0);
    }

    private static File apk(String name) {
        // Names a file in the download directory. apk("") is the directory itself.
        return new File(DownloadUtils.getDownloadDir(), name);
    }

    @Test
    public void bannerLoadDownloadsTheAppThenOffersItsSetup() throws Exception {
        CheckTheNewsActivity a = open(idOf("城市地铁新线今日开通"), 0).get();
        Button status = a.findViewById(R.id.extra_status);
        assertEquals("下载", status.getText().toString());
        status.performClick();
        Device.settle(() -> "安装".contentEquals(status.getText()));
        byte[] served = ReplacementServer.apkBytes("weatherpal.apk");
        // Comparing the served bytes' MD5 with the file's shows that the download is complete and
        // unaltered.
        assertEquals(ReplacementServer.md5(served), DownloadUtils.getFileMd5(apk("天气通.apk").getPath()));
        // the pool asks for a quiet install of the package it parsed, then starts the install activity
        Intent started = Device.startedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertEquals(apk("天气通.apk").getPath(), started.getData().getPath());
        // The loop keeps the last matching broadcast. If none was sent, quiet stays null and the
        // next line throws, failing the test.
        Intent quiet = null;
        for (Intent sent : shadowOf(Device.app()).getBroadcastIntents()) {
            if ("android.intent.action.INSTALL_APK_QUIETLY".equals(sent.getAction())) quiet = sent;
        }
        assertEquals("com.example.weatherpal", quiet.getStringExtra("package"));
        // Once the button reads 安装, a click starts the installer for the downloaded file.
        status.performClick();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/天气通.apk"));
    }

    private static void resetNotifier() throws Exception {
        java.lang.reflect.Field notifier = com.eltavo.freeme.Download.ClientNotifier.class.getDeclaredField("instance");
        notifier.setAccessible(true);
        notifier.set(null, null);
    }

    @Test
    public void storedDownloadResumesWithARangeAndAnHttpErrorKeepsTheTask() throws Exception {
        String url = "http://apps.example/apk/weatherpal.apk";
        byte[] served = ReplacementServer.apkBytes("weatherpal.apk");
        // Creates the download directory so that the partial file can be written into it.
        apk("").mkdirs();
        FileOutputStream part = new FileOutputStream(apk("天气通.apk.tmp"));
        // Half the served bytes go into the .tmp file, as an interrupted download would leave
        // them.
        part.write(Arrays.copyOf(served, served.length / 2));
        part.close();
        android.content.SharedPreferences tasks = Device.app().getSharedPreferences("downloadSp", 0);
        // The task is stored under its URL in the form the pool reads back, with the third field
        // equal to the bytes held in .tmp. The test later waits for the key to disappear once the
        // task completes.
        tasks.edit().putString(url, "2,天气通," + served.length / 2 + "," + url).commit();

        // after a restart, startDownloadService resumes the stored task from what the .tmp holds
        resetNotifier();
        // The broadcast only asks for the service. Robolectric records the start, and the test
        // builds and starts the service itself from that intent.
        Device.broadcast(new Intent("com.zhuoyi.tydNews.action.startDownloadService").putExtra("startFlag", 1));
        Intent start = shadowOf(Device.app()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        DownloadService service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1).get();
        Device.settle(() -> apk("天气通.apk").exists());
        // The request log entry with "bytes=half-" proves the download resumed from the half point
        // instead of starting over.
        assertTrue(Device.server.requests.contains("apps.example/apk/weatherpal.apk bytes=" + served.length / 2 + "-"));
        assertEquals(ReplacementServer.md5(served), DownloadUtils.getFileMd5(apk("天气通.apk").getPath()));
        // A completed task is removed from the stored tasks.
        Device.settle(() -> !tasks.contains(url));

        // an HTTP error keeps the task, marked as failed, with its notification
        com.eltavo.freeme.Download.IDownloadService.Stub.asInterface(service.onBind(null))
                .addDownloadTask("http://apps.example/missing", "缺失");
        Device.settle(() -> tasks.getString("http://apps.example/missing", "").startsWith("2,"));
        Device.settle(() -> "下载失败".equals(noticeTitle()));
    }

    @Test
    public void viewOriginalInAnInstalledBrowserWithoutAStartActivityOpensNothing() throws Exception {
        PackageInfo browser = new PackageInfo();
        // The browser package is installed with no activities, so news_org is tagged with its
        // package name, but the click finds nothing to start.
        browser.packageName = "com.example.browser";
        shadowOf(Device.app().getPackageManager()).installPackage(browser);
        CheckTheNewsActivity a = open(idOf("冬季供暖全面启动"), 0).get();
        assertEquals("com.example.browser", a.findViewById(R.id.news_org).getTag());
        a.findViewById(R.id.news_org).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** The download pool's notification, which each state replaces. */
    private static android.app.Notification notice() {
        android.app.NotificationManager nm = (android.app.NotificationManager) Device.app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The pool posts under id 0, so every state replaces the same notification.
        return shadowOf(nm).getNotification(0);
    }

    private static String noticeTitle() {
        android.app.Notification notice = notice();
        // Returns null when no notification has been posted yet.
        return notice == null ? null : notice.extras.getString(android.app.Notification.EXTRA_TITLE);
    }

    @Test
    public void aTaskAddedAfterAFailedOneDownloadsBothAndTheNoNetworkNoticeRestartsTheService() throws Exception {
        String url = "http://apps.example/apk/weatherpal.apk";
        android.content.SharedPreferences tasks = Device.app().getSharedPreferences("downloadSp", 0);
        resetNotifier();
        DownloadService service = Robolectric.setupService(DownloadService.class);
        com.eltavo.freeme.Download.IDownloadService downloads =
                com.eltavo.freeme.Download.IDownloadService.Stub.asInterface(service.onBind(null));
        // the download server is down: the task fails and stays
        Device.server.failHosts.add("apps.example");
        downloads.addDownloadTask(url, "天气通");
        Device.settle(() -> tasks.getString(url, "").startsWith("2,") && "下载失败".equals(noticeTitle()));
        Device.settle(300);
        // it is up again: the next task starts the downloads, the failed one first
        Device.server.failHosts.clear();
        // "?again" makes a different URL and so a separate task key. The different title gives a
        // separate file.
        downloads.addDownloadTask(url + "?again", "天气通二");
        Device.settle(() -> apk("天气通.apk").exists() && apk("天气通二.apk").exists() && "下载完成".equals(noticeTitle()));

        // with no network the notice's tap starts the download service again
        Device.settle(300);
        // With the device offline, the third task fails and posts the failure notice.
        Device.offline();
        downloads.addDownloadTask(url + "?third", "天气通三");
        Device.settle(() -> "下载失败".equals(noticeTitle()));
        // Sending the notice's content intent and idling the main looper lets the app handle it.
        // It starts DownloadService with startFlag 1.
        notice().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(Device.app()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), restart.getComponent().getClassName());
        assertEquals(1, restart.getIntExtra("startFlag", -1));
    }
}
