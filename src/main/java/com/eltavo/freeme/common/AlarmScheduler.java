/*
 * Schedules wake-up broadcast alarms for location refresh and for automatic data loading. Each
 * schedule method turns a given time into a future time by stepping a Time object forward 30 or
 * 120 minutes. It saves that time through NewsAppUtils, cancels the previous alarm of its type and
 * sets a new RTC_WAKEUP alarm. setAlarm and cancelAlarm map a type to the same action string and
 * use the type as the PendingIntent request code, so a cancel targets the alarm set for that type.
 * isInWindow is a separate hour test.
 */
package com.eltavo.freeme.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

public final class AlarmScheduler {

    private static String TAG = "AlarmUtils";
    /**
     * Type codes select the broadcast action and also serve as PendingIntent request codes; only
     * the first two are scheduled by methods here.
     */
    private static final int TYPE_AUTO_LOCATION = 0;
    private static final int TYPE_AUTO_LOAD_DATA = 1;
    private static final int TYPE_AUTO_UPDATE_QUERY = 2;
    private static final int TYPE_AUTO_UPDATE_SELF = 3;
    /**
     * Step sizes in minutes: the short step drives location alarms and the long step drives
     * data-load alarms.
     */
    private static int shortIntervalMinutes = 30;
    private static int longIntervalMinutes = 120;
    private static int retryMinutes = 30;
    private static int maxIntervalMinutes = 1440;

    /**
     * 定位更新的闹钟
     */
    public static void scheduleLocationAlarm(final Context context, long autoLocationTime) {
        // A time of zero or less is treated as unset, so the alarm goes 30 minutes after now.
        if (autoLocationTime <= 0) {
            final Time time = new Time();
            time.setToNow();
            autoLocationTime = advanceByShortInterval(time);
        } else {
            final Time time = new Time();
            time.set(autoLocationTime);
            // A past time moves forward in 30-minute steps until it is no longer before now. For
            // example, a time 70 minutes ago takes three steps and lands 20 minutes ahead. A
            // future time is kept as it is.
            while (autoLocationTime < System.currentTimeMillis()) {
                autoLocationTime = advanceByShortInterval(time);
                time.set(autoLocationTime);
            }
        }
        // The stored value is the exact time the new alarm will fire.
        NewsAppUtils.setStartLocationTime(context, autoLocationTime);

        // cancel the previous alarm
        cancelAlarm(context, TYPE_AUTO_LOCATION);

        // start alarm
        setAlarm(context, TYPE_AUTO_LOCATION, autoLocationTime);
    }


    /**
     * 自动加载数据的闹钟
     */
    public static void scheduleLoadDataAlarm(final Context context, long autoLoadDataTime) {
        if (autoLoadDataTime <= 0) {
            final Time time = new Time();
            time.setToNow();
            autoLoadDataTime = advanceByLongInterval(time);
        } else {
            final Time time = new Time();
            time.set(autoLoadDataTime);
            // Same catch-up as the location alarm, but in 120-minute steps. For example, a time 5
            // hours ago takes three steps and lands 1 hour ahead.
            while (autoLoadDataTime < System.currentTimeMillis()) {
                autoLoadDataTime = advanceByLongInterval(time);
                time.set(autoLoadDataTime);
            }
        }
        NewsAppUtils.setAutoLoadDataTime(context, autoLoadDataTime);

        // cancel the previous alarm
        cancelAlarm(context, TYPE_AUTO_LOAD_DATA);

        // start alarm
        setAlarm(context, TYPE_AUTO_LOAD_DATA, autoLoadDataTime);
    }

    /**
     * An unknown type falls back to the location action but keeps its own request code.
     */
    private static void setAlarm(final Context context, final int type, final long when) {
        String action = null;
        switch (type) {
            case TYPE_AUTO_LOCATION:
                action = "com.zhuoyi.news.location.alarm";
                break;
            case TYPE_AUTO_LOAD_DATA:
                action = "com.zhuoyi.news.loaddata.alarm";
                break;
            case TYPE_AUTO_UPDATE_QUERY:
                action = "com.zhuoyi.news.updatequery.alarm";
                break;
            case TYPE_AUTO_UPDATE_SELF:
                action = "com.zhuoyi.news.updateself.alarm";
                break;
            default:
                action = "com.zhuoyi.news.location.alarm";
        }
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.set replaces any alarm already held for a matching PendingIntent, so each
        // type has at most one pending alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, type, new Intent(action), 0);
        am.set(AlarmManager.RTC_WAKEUP, when, pi);
    }

    private static void cancelAlarm(final Context context, final int type) {
        String action = null;
        switch (type) {
            case TYPE_AUTO_LOCATION:
                action = "com.zhuoyi.news.location.alarm";
                break;
            case TYPE_AUTO_LOAD_DATA:
                action = "com.zhuoyi.news.loaddata.alarm";
                break;
            case TYPE_AUTO_UPDATE_QUERY:
                action = "com.zhuoyi.news.updatequery.alarm";
                break;
            case TYPE_AUTO_UPDATE_SELF:
                action = "com.zhuoyi.news.updateself.alarm";
                break;
            default:
                action = "com.zhuoyi.news.location.alarm";
        }
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Built from the same action and request code as in setAlarm, so am.cancel targets this
        // type's alarm.
        final PendingIntent pi =
                PendingIntent.getBroadcast(context, type, new Intent(action),
                        PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pi);
    }

    public static boolean isInWindow(final int hour) {
        // True only for hours 16 and 20, that is 16:00 to 16:59 and 20:00 to 20:59.
        return (hour >= 16 && hour < 17) || (hour >= 20 && hour < 21);
    }

    // 在给定时间上加 shortIntervalMinutes 分钟，逐级处理进位
    private static long advanceByShortInterval(Time time) {
        // A single carry into the hour is enough for a 30-minute step, because the minute reaches
        // at most 59+30=89. For example, 10:45 becomes 11:15.
        time.minute = time.minute + shortIntervalMinutes;
        if (time.minute >= 60) {
            time.minute = time.minute % 60;
            time.hour = time.hour + 1;
        }

        // For example, 23:45 plus 30 minutes reaches hour 24, which wraps to hour 0 on the next
        // month day.
        if (time.hour >= 24) {
            time.hour = time.hour % 24;
            time.monthDay = time.monthDay + 1;
        }

        // 处理跨月、跨年
        int days = daysInMonth(time.year, time.month);
        if (time.monthDay > days) {
            time.monthDay = time.monthDay - days;
            time.month = time.month + 1;

            if (time.month >= 12) {
                time.year = time.year + 1;
                time.month = time.month % 12;
            }
        }

        // toMillis(true) ignores the stored daylight-saving flag and works it out from the other
        // fields.
        return time.toMillis(true);
    }

    // 在给定时间上加 longIntervalMinutes 分钟，逐级处理进位
    private static long advanceByLongInterval(Time time) {
        time.minute = time.minute + longIntervalMinutes;
        if (time.minute >= 60) {
            // The hour is raised before the minute is reduced, because the carry comes from the
            // unreduced minute. For example, 22:50 gives minute 170, so the hour becomes 24 and
            // the minute 50, and then the hour wraps to 0 on the next day.
            time.hour = time.hour + (time.minute / 60);
            time.minute = time.minute % 60;
        }

        if (time.hour >= 24) {
            time.monthDay = time.monthDay + (time.hour / 24);
            time.hour = time.hour % 24;
        }

        // 处理跨月、跨年
        int days = daysInMonth(time.year, time.month);
        if (time.monthDay > days) {
            time.monthDay = time.monthDay - days;
            time.month = time.month + 1;

            if (time.month >= 12) {
                time.year = time.year + 1;
                time.month = time.month % 12;
            }
        }

        return time.toMillis(true);
    }

    // month 从 0 开始
    private static int daysInMonth(int year, int month) {
        // April, June, September and November keep the default of 30 days. February gets 29 days
        // only in years divisible by 400, or divisible by 4 but not by 100.
        int days = 30;
        switch (month + 1) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                days = 31;
                break;
            case 2:
                if (((year % 4) == 0) && (((year % 100) != 0) || ((year % 400) == 0))) {
                    days = 29;
                } else {
                    days = 28;
                }
                break;
        }
        return days;
    }
}
