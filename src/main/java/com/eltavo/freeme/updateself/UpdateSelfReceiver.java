/*
 * Reacts to connectivity changes and to a resume-download broadcast, choosing the next self-update
 * step from the saved DownloadInfo. When no download is saved, or its status is 4, a background
 * thread reads the time from a web server, clears the once-per-day flag when the day of year
 * changes, and calls checkForUpdate only inside the AlarmScheduler window and only once per day.
 * Status 1 restarts the update check, and any other status goes straight to install.
 * checkForUpdate starts a download unless the status is 2; in that case it shows a toast and
 * starts the install only when UpdateManager.notified is set.
 */
package com.eltavo.freeme.updateself;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;
import android.widget.Toast;

import com.eltavo.freeme.R;
import com.eltavo.freeme.Download.DownloadUtils;
import com.eltavo.freeme.common.AlarmScheduler;
import com.eltavo.freeme.common.NewsAppUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

/**
 * To check for application update.
 */
public class UpdateSelfReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.i("UpdateSelfReceiver", "action: " + intent.getAction() + "---------------------------------");

        final String action = intent.getAction();
        DownloadInfo downloadInfo = UpdateSelfService.getDownloadInfo(context);
        // Both conditions must hold, so a connectivity broadcast that arrives while the network is
        // down does nothing.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) &&
                DownloadUtils.isNetworkAvailable(context)) {
            if (downloadInfo == null || downloadInfo.status == 4) {
                // The work runs on a new thread because getNetworkTime makes a blocking HTTP
                // request, which Android forbids on the main thread where onReceive runs.
                new Thread(new Runnable() {
                    public void run() {
                        Calendar c = Calendar.getInstance();
                        long time = getNetworkTime();
                        c.setTimeInMillis(time);
                        int dayOfYear = c.get(Calendar.DAY_OF_YEAR);
                        // Example: a stored day of 120 and a network day of 121 mean a new day, so
                        // the flag is cleared and the next in-window event may check again.
                        if (dayOfYear != NewsAppUtils.getDayOfYear(context)) {
                            NewsAppUtils.setNewsHaveUpdate(context, false);//每天更新一次
                            NewsAppUtils.setDayOfYear(context, dayOfYear);
                        }
                        Log.i("UpdateSelfReceiver", c.get(Calendar.DAY_OF_YEAR) + "天----------");

                        int hour = c.get(Calendar.HOUR_OF_DAY);

                        boolean inWindow = AlarmScheduler.isInWindow(hour);
                        if (inWindow && !NewsAppUtils.hasNewsUpdate(context)) {
                            UpdateSelfReceiver.checkForUpdate(context);
                            // The flag is set right after the check starts, so later broadcasts on
                            // the same day skip the check even if it fails.
                            NewsAppUtils.setNewsHaveUpdate(context, true);//每天更新一次
                            NewsAppUtils.setDayOfYear(context, dayOfYear);
                        } else {
                            Log.i("UpdateSelfReceiver", "action: 不符合更新条件--------------------");
                        }
                    }
                }).start();
            } else {
                Log.i("UpdateSelfReceiver", downloadInfo.status + "--------------------下载状态");

                if (downloadInfo.status == 1) {
                    UpdateManager.startUpdateCheck(context);
                } else {
                    UpdateManager.startInstall(context);
                }
            }
        } else if (action.equals("com.eltavo.freeme.updateself.resumedown") && downloadInfo != null) {
            UpdateManager.startInstall(context);
        }
    }

    public static void checkForUpdate(Context context) {
        DownloadUtils.logDebug("检查是否有更新");
        DownloadInfo downloadInfo = UpdateSelfService.getDownloadInfo(context);
        // A null record also counts as not downloaded, so the first run always starts a download.
        if (downloadInfo == null || downloadInfo.status != 2) {
            UpdateManager.startDownload(context);
        } else if (UpdateManager.notified) {
            Toast.makeText(context, R.string.update_self_downloading, Toast.LENGTH_SHORT).show();
            UpdateManager.startInstall(context);
        }
    }

    /**
     * Returns the server time from HttpUtil.getServerTime and falls back to the device clock only
     * when an IOException is raised; the 5-second connect and read timeouts bound how long the
     * thread can wait.
     */
    public static long getNetworkTime() {
        long time = 0;
        HttpURLConnection con = null;
        try {
            URL url = new URL("http://www.baidu.com/");
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setRequestProperty("contentType", "utf-8");
            time = com.eltavo.freeme.common.HttpUtil.getServerTime(con);
            return time;
        } catch (IOException e) {
            e.printStackTrace();
            time = System.currentTimeMillis();
        } finally {
            con.disconnect();
        }
        return time;
    }
}
