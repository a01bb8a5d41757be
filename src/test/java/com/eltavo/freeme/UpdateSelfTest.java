/*
 * Tests the app's self-update flow under Robolectric. A check started by hand goes from
 * UpdateSelfReceiver into UpdateSelfService, which then shows a notification or a toast; the
 * dialog activity asks the user, and the service downloads the package and starts the installer.
 * Device provides the shared app and a ReplacementServer (Device.server), whose updatePolicy and
 * recorded requests the tests set and read, and Device.settle lets background work catch up before
 * asserting. Other tests cover the daily check driven by connectivity changes, the silent policy-4
 * download, an md5 mismatch, and the DES and gzip codecs together with the stored DownloadInfo
 * round trip.
 */
package com.eltavo.freeme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.eltavo.freeme.Download.DownloadUtils;
import com.eltavo.freeme.Receiver.UpdateSelfAlarmReciver;
import com.eltavo.freeme.common.AlarmScheduler;
import com.eltavo.freeme.common.NewsAppUtils;
import com.eltavo.freeme.crypto.DesUtil;
import com.eltavo.freeme.updateself.DesCipher;
import com.eltavo.freeme.updateself.DownloadInfo;
import com.eltavo.freeme.updateself.GzipUtil;
import com.eltavo.freeme.updateself.UpdateDialogActivity;
import com.eltavo.freeme.updateself.UpdateManager;
import com.eltavo.freeme.updateself.UpdateSelfReceiver;
import com.eltavo.freeme.updateself.UpdateSelfService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateSelfTest {
    /**
     * Created on the first start command and reused for later ones, as Android keeps one running
     * service; JUnit makes a new test object per test, so each test starts with null here.
     */
    private UpdateSelfService service;

    @Before
    public void setUp() throws Exception {
        Device.boot();
        // UpdateManager keeps its singleton in a static field that outlives a test, so it is
        // cleared by reflection to stop one test's manager from reaching the next.
        java.lang.reflect.Field instance = UpdateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Also static; tests that check by hand set it to true themselves (see the first two
        // tests).
        UpdateManager.notified = false;
    }

    @After
    public void tearDown() {
        Device.shutdown();
    }

    /** Android's part for startService: the one service instance gets each start command. */
    private void runStartedService() {
        // This pops the next recorded startService intent and gives null when none is queued,
        // which would throw below, so call this only after a start is expected.
        Intent start = shadowOf(Device.app()).getNextStartedService();
        assertEquals(UpdateSelfService.class.getName(), start.getComponent().getClassName());
        if (service == null) {
            // create() runs onCreate once; Robolectric only records startService calls, so each
            // start command is delivered here by hand with startId 1.
            service = Robolectric.buildService(UpdateSelfService.class, start).create().get();
        }
        service.onStartCommand(start, 0, 1);
    }

    private static Notification notification() {
        NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the id the update notification is looked up under; null means nothing was
        // posted, which the silent-download test asserts.
        return shadowOf(nm).getNotification(1);
    }

    @Test
    public void checkByHandNotifiesAsksDownloadsChecksAndInstalls() throws Exception {
        // The newest-version test shows this flag is cleared once the result of a check by hand
        // has been shown.
        UpdateManager.notified = true;
        UpdateSelfReceiver.checkForUpdate(Device.app());
        runStartedService();
        // Settles until notification 1 exists; the server offers version 2, and readNewVersionInfo
        // gives it back from storage.
        Device.settle(() -> notification() != null);
        assertEquals("发现新版本", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, UpdateSelfService.readNewVersionInfo(Device.app()).versionCode);

        // the notification's tap asks in the dialog
        new UpdateSelfAlarmReciver().onReceive(Device.app(), new Intent("com.eltavo.freeme.updateself.dialog"));
        // The dialog action starts UpdateDialogActivity rather than the service, and the activity
        // is built from that exact intent so it sees the same extras.
        Intent dialog = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(UpdateDialogActivity.class.getName(), dialog.getComponent().getClassName());
        Robolectric.buildActivity(UpdateDialogActivity.class, dialog).setup();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Title and message come from the version info stored by the check above.
        assertEquals("Free me 2.0", shadowOf(ask).getTitle().toString());
        assertEquals("新增天气卡片，修复已知问题", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the positive click, which queues the
        // download's start command for runStartedService.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        runStartedService();

        // The install intent's data path is the downloaded file; its md5 must match the md5 of the
        // apk bytes the server serves.
        Intent install = Device.startedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(ReplacementServer.md5(ReplacementServer.apkBytes("freeme-2.apk")), DownloadUtils.getFileMd5(apk.getPath()));
        // Status 4 is the value markComplete sets (see the last test), so the stored info records
        // a finished download.
        assertEquals(4, UpdateSelfService.getDownloadInfo(Device.app()).status);

        // the next connectivity change (mobile: no background load) goes to the daily check, done
        // today, and installs nothing again
        Device.network(ConnectivityManager.TYPE_MOBILE, true);
        // Setting today's day of year together with newsHaveUpdate marks today's check as already
        // done.
        Calendar now = Calendar.getInstance();
        NewsAppUtils.setDayOfYear(Device.app(), now.get(Calendar.DAY_OF_YEAR));
        NewsAppUtils.setNewsHaveUpdate(Device.app(), true);
        Device.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(shadowOf(Device.app()).getNextStartedService());
        // The hour window is read from this request's Date header, so the test settles until the
        // request is made and then waits 300 more for any late start before asserting none.
        Device.settle(() -> Device.server.requests.contains("www.baidu.com/"));
        Device.settle(300);
        assertNull(shadowOf(Device.app()).getNextStartedService());
    }

    @Test
    public void newestVersionToastWhenTheServerHasNothingNewer() throws Exception {
        // Reinstalling the app's own package as version 2 makes it equal to what the server
        // offers, so nothing is newer.
        PackageInfo self = Device.app().getPackageManager().getPackageInfo(Device.app().getPackageName(), 0);
        self.versionCode = 2;
        shadowOf(Device.app().getPackageManager()).installPackage(self);
        UpdateManager.notified = true;
        UpdateSelfReceiver.checkForUpdate(Device.app());
        runStartedService();
        Device.settle(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // The flag set above is cleared once the toast has been shown.
        assertFalse(UpdateManager.notified);

        // an old notification's tap, with no newer version stored, closes without asking
        new UpdateSelfAlarmReciver().onReceive(Device.app(), new Intent("com.eltavo.freeme.updateself.dialog"));
        UpdateDialogActivity dialog = Robolectric.buildActivity(UpdateDialogActivity.class,
                shadowOf(Device.app()).getNextStartedActivity()).setup().get();
        // No newer version was stored, so the activity finishes without building a dialog;
        // Robolectric resets its dialog tracking between tests, so null here means none was shown
        // in this test.
        assertTrue(dialog.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void policyFourOnWifiDownloadsSilentlyAndAWrongMd5InstallsNothing() throws Exception {
        // No Device.network call is made, so the boot network stays in place; the test name calls
        // it Wi-Fi.
        Device.server.updatePolicy = 4;
        UpdateSelfReceiver.checkForUpdate(Device.app());
        runStartedService();
        Intent install = Device.startedActivity();
        assertTrue(install.getData().getPath().endsWith(".apk"));
        assertNull(notification());
        // Silent downloads are stored with type 2, and no notification is posted for them.
        assertEquals(2, UpdateSelfService.getDownloadInfo(Device.app()).type);

        // a stored download whose file does not match its md5 is fetched again and not installed
        DownloadInfo wrong = new DownloadInfo("0123456789abcdef0123456789abcdef", "http://update.example/apk/freeme-2.apk", 1, 2);
        service.saveDownloadInfo(wrong);
        // startInstall, finding a stored download that does not match, triggers another service
        // start command, which runStartedService asserts.
        UpdateManager.startInstall(Device.app());
        runStartedService();
        // The fetch is done again: the part file must be gone and the apk file present, yet no
        // installer starts.
        Device.settle(() -> wrong.partFile().exists() == false && wrong.apkFile().exists());
        Device.settle(300);
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
    }

    @Test
    public void connectivityInTheHourWindowChecksOnceADay() throws Exception {
        for (int hour = 0; hour < 24; hour++) {
            // Of the hours 0 to 23, only 16 and 20 are in the window.
            assertEquals(hour == 16 || hour == 20, AlarmScheduler.isInWindow(hour));
        }
        // the hour is the one in the Date header of www.baidu.com, which is now
        Device.network(ConnectivityManager.TYPE_MOBILE, true);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(java.time.Instant.now().toEpochMilli());
        // The expectation follows the hour the test runs at, so it holds both inside and outside
        // the window.
        boolean inWindow = AlarmScheduler.isInWindow(now.get(Calendar.HOUR_OF_DAY));
        // checked today already: nothing
        NewsAppUtils.setDayOfYear(Device.app(), now.get(Calendar.DAY_OF_YEAR));
        NewsAppUtils.setNewsHaveUpdate(Device.app(), true);
        Device.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.settle(() -> Device.server.requests.contains("www.baidu.com/"));
        Device.settle(300);
        assertNull(shadowOf(Device.app()).getNextStartedService());
        // last checked yesterday: a check when in the hour window
        NewsAppUtils.setDayOfYear(Device.app(), now.get(Calendar.DAY_OF_YEAR) - 1);
        Device.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.settle(() -> NewsAppUtils.getDayOfYear(Device.app()) == now.get(Calendar.DAY_OF_YEAR));
        Device.settle(300);
        Intent started = shadowOf(Device.app()).getNextStartedService();
        assertEquals(inWindow, started != null && started.getComponent().getClassName().equals(UpdateSelfService.class.getName()));
        // Outside the window the newsHaveUpdate flag set true above must end up false, and no
        // UpdateSelfService start may be recorded.
        assertEquals(inWindow, NewsAppUtils.hasNewsUpdate(Device.app()));
    }

    @Test
    public void requestAndAnswerCodecsAndTheStoredDownloadInfo() throws Exception {
        byte[] key = "YOUR_KEY".getBytes();
        byte[] sealed = DesCipher.encrypt("{\"ver\":1}".getBytes("UTF-8"), key);
        // DES works on 8-byte blocks: the 9-byte JSON comes out as 16 bytes.
        assertEquals(0, sealed.length % 8);
        // Stripping NUL characters shows the expected padding is zero bytes, and that DesUtil
        // reads what DesCipher writes.
        assertEquals("{\"ver\":1}", new String(DesUtil.decrypt(sealed, key), "UTF-8").replace("\0", ""));
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(zipped);
        gzip.write("新版本".getBytes("UTF-8"));
        gzip.close();
        // Five trailing zero bytes after the gzip stream must not stop gunzip from returning the
        // original bytes.
        byte[] padded = java.util.Arrays.copyOf(zipped.toByteArray(), zipped.size() + 5);
        assertArrayEquals("新版本".getBytes("UTF-8"), GzipUtil.gunzip(padded));

        Intent start = new Intent(Device.app(), UpdateSelfService.class);
        // The service is built without a start command so that saveDownloadInfo can be called
        // directly.
        UpdateSelfService s = Robolectric.buildService(UpdateSelfService.class, start).create().get();
        DownloadInfo info = new DownloadInfo("abc", "http://update.example/apk/freeme-2.apk", 2, 2);
        info.progress = 40;
        info.size = 65536;
        s.saveDownloadInfo(info);
        DownloadInfo back = UpdateSelfService.getDownloadInfo(Device.app());
        // The stored info reads back with status 1, although no status was set on the saved
        // object.
        assertEquals(1, back.status);
        assertEquals("abc", back.md5);
        assertEquals(info.url, back.url);
        assertEquals(2, back.type);
        assertEquals(40, back.progress);
        assertEquals(65536, back.size);
        // A one-byte part file is enough for markComplete to turn it into the apk file and set
        // status 4.
        back.partFile().getParentFile().mkdirs();
        FileOutputStream part = new FileOutputStream(back.partFile());
        part.write(1);
        part.close();
        back.markComplete();
        assertTrue(back.apkFile().exists());
        assertEquals(4, back.status);
    }
}
