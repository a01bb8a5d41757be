/*
 * Static tables for the settings list and temperature display, plus a shared, mutable list of
 * share targets.
 */
package com.eltavo.freeme.common;

import android.content.pm.ResolveInfo;

import com.eltavo.freeme.R;

import java.util.ArrayList;
import java.util.List;

public final class SettingsMenu {
    private SettingsMenu() {
    }

    /**
     * menuTitles and menuIcons are parallel 13-entry arrays read by the same index; indices 0, 4,
     * 8 and 12 hold an empty title with icon 0, so both must change together.
     */
    public final static String[] menuTitles = {"", "仅WIFI下后台自动定位", "仅WIFI下下载图片","仅WIFI下后台下载新闻", "",
            "无图模式", "字体大小", "清除缓存", "", "分享", "检查更新", "关于", ""};
    public final static int[] menuIcons = {0, R.drawable.icon_wifi_sutoload_location, R.drawable.icon_wifi_autoload_image,
            R.drawable.icon_wifi_autoload_news, 0, R.drawable.icon_image, R.drawable.icon_fontsize, R.drawable.icon_delet,
            0, R.drawable.icon_share, R.drawable.icon_version, R.drawable.icon_about, 0};

    /**
     * Entry d is the drawable for digit d, 0 to 9.
     */
    public final static int[] temperatureDigits = {R.drawable.t_0, R.drawable.t_1, R.drawable.t_2, R.drawable.t_3, R.drawable.t_4, R.drawable.t_5, R.drawable.t_6, R.drawable.t_7, R.drawable.t_8, R.drawable.t_9};

    public static List<ResolveInfo> shareApps = new ArrayList<ResolveInfo>();
}
