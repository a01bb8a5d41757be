/*
 * Wraps PackageManager lookups so that a missing package gives null or -1 instead of an exception.
 */
package com.eltavo.freeme.common;

import android.content.Context;
import android.content.pm.PackageInfo;

public final class PackageUtils {
    private PackageUtils() {
    }

    /**
     * Returns null when the package is not installed.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            // Flags 0 ask for the basic package data only, with no activities or signatures.
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            // Any exception, NameNotFoundException included, becomes null.
            return null;
        }
    }

    /**
     * 已安装版本号，未安装时为 -1
     */
    public static int getInstalledVersion(Context context, String packageName) {
        PackageInfo pi = getPackageInfo(context, packageName);
        // -1 stays apart from any real version code, so callers can test for "not installed".
        return pi == null ? -1 : pi.versionCode;
    }
}
