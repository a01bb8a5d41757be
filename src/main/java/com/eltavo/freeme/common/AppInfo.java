/*
 * Gathers the four values that NewsAppUtils appends to each news address into a map: subscriber
 * id, version name, Android release and screen size. It also reads an installed package's version
 * name or code through PackageUtils. Each value falls back to a default instead of null or an
 * exception.
 */
package com.eltavo.freeme.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.HashMap;

/**
 * 读取应用与设备信息：NewsAppUtils 把 imsi、softVersion、androidVersion、lcd 拼进每个资讯地址
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static HashMap<String, String> readConfig(Context context, String packageName) {
        HashMap<String, String> config = new HashMap<String, String>();
        String imsi = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Reading the subscriber id can throw, for example without phone permission. The
            // exception is logged, and the value becomes "" below.
            imsi = tm.getSubscriberId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        config.put("imsi", imsi == null ? "" : imsi);
        config.put("softVersion", getVersionName(context, packageName));
        config.put("androidVersion", Build.VERSION.RELEASE);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Height comes first, so a screen 320 wide and 470 high gives "470x320", the value seen in
        // BackgroundTest's request.
        config.put("lcd", dm.heightPixels + "x" + dm.widthPixels);
        return config;
    }

    public static String getVersionName(Context context, String packageName) {
        PackageInfo pi = PackageUtils.getPackageInfo(context, packageName);
        // Returns "" both when the package is not installed and when it has no version name.
        return pi == null || pi.versionName == null ? "" : pi.versionName;
    }

    public static int getVersionCode(Context context, String packageName) {
        PackageInfo pi = PackageUtils.getPackageInfo(context, packageName);
        // Returns 0 when not installed, unlike PackageUtils.getInstalledVersion, which returns -1.
        return pi == null ? 0 : pi.versionCode;
    }
}
