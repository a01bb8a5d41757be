/*
 * Holds constants only. Each URI names one path under the provider. Each column array lists names
 * in a fixed order, so callers can pick a column by position; for example, APP_COLUMNS[3] is
 * pkgname.
 */
package com.eltavo.freeme.common;

import android.net.Uri;

/**
 * Content URIs and column lists for the com.eltavo.freeme provider; every URI shares that
 * authority.
 */
public final class ProviderContract {

    /**
     * ContentUris.withAppendedId adds a row id after one of these paths, as JsonDataImporter does
     * with SOURCE_URI.
     */
    public static final Uri NEWS_URI = Uri.parse("content://com.eltavo.freeme/news");
    public static final Uri TYPES_URI = Uri.parse("content://com.eltavo.freeme/types");
    public static final Uri SOURCE_URI = Uri.parse("content://com.eltavo.freeme/source");
    public static final Uri BUTTON_WAY_URI = Uri.parse("content://com.eltavo.freeme/buttonway");
    public static final Uri SOURCE_INF_ADDRESS_URI =
            Uri.parse("content://com.eltavo.freeme/sourceinfaddress");
    public static final Uri SEARCH_URI = Uri.parse("content://com.eltavo.freeme/search");
    /**
     * Order matters: JsonDataImporter writes APP_COLUMNS keys by position, so inserting a name
     * earlier in an array changes which key gets which value.
     */
    public static String[] NEWS_COLUMNS = {"_id", "serviceid", "newsid", "extraappid", "categoryid",
            "title", "summary", "content", "site", "wapurl", "appopenurl", "publishtime", "stamp", "imageurl", "imagelocalurl"
    };
    public static String[] TYPES_COLUMNS = {"_id", "name", "ischecked", "isHidden",
            "news_thumb", "news_id", "news_title", "news_stamp"};
    public static String[] APP_COLUMNS = {"_id", "name", "namelowcase", "pkgname", "picture"};
    public static String[] SOURCE_COLUMNS = {"_id", "name", "sourceid", "categoryid", "isstamp",
            "infaddress", "status"};
    public static String[] APP_DETAIL_COLUMNS = {"_id", "name", "namelowcase", "pkgname", "status",
            "isbrowser", "type", "versioncode", "logourl", "logo", "linkurl", "description", "ratio"};

    public static final String[] RADAR_COLUMNS = {"_id", "name", "status", "logourl", "logo", "radarelement"};
}
