/*
 * Timer task that fetches weather for the saved location region, either directly on the timer
 * thread or posted to a Handler after a short random delay. The context is kept in a static field,
 * so the most recently constructed task decides which context performUpdateCheck uses.
 */
package com.eltavo.freeme.util;

import android.content.Context;
import android.os.Handler;

import com.eltavo.freeme.Download.DownloadUtils;
import com.eltavo.freeme.common.NewsAppUtils;
import com.eltavo.freeme.common.WeatherUtil;

import java.util.Random;
import java.util.TimerTask;

public final class UpdateCheckTask extends TimerTask {
    private static Context appContext;
    private int retryCount = 7;
    private Handler handler;

    /**
     *
     * @param context Context instance
     * @param handler Handler instance
     */
    public UpdateCheckTask(Context context, Handler handler) {
        appContext = context;
        this.handler = handler;
    }

    @Override
    public void run() {
        // 0到3之间的随机整数，作为延迟的倍数
        Random random = new Random();
        int delaySteps = random.nextInt(4);
        // postDelayed takes milliseconds, so the delay is 0, 30, 60 or 90 ms.
        long delay = delaySteps * 30;
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    performUpdateCheck();
                }
            }, delay);
        } else {
            // 没有 Handler 时在定时器线程上更新
            performUpdateCheck();
        }
    }
    public static void performUpdateCheck() {
        if (!DownloadUtils.isNetworkAvailable(appContext)) {
            return;
        }
        String region = NewsAppUtils.getLocationRegion(appContext);
        if (region == null || "".equals(region)) {
            return;
        }

        // Drops the region's last character, so a one-character region yields an empty city; the
        // empty check above keeps substring from failing on length 0.
        String city = region.substring(0, region.length() - 1);
        WeatherUtil.fetchWeather(appContext, city);
    }
}
