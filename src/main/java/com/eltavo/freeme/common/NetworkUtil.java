/*
 * Reads the active network from ConnectivityManager and reduces it to one integer code, splitting
 * mobile links further by the extra info the platform reports for them.
 */
package com.eltavo.freeme.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public final class NetworkUtil {
    private NetworkUtil() {
    }

    /**
     * 当前网络状态
     * 
     * @return 1:wifi，2:wap，3:net，-1:none
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Stays -1 when there is no active network and for any type other than mobile or Wi-Fi,
        // such as Ethernet.
        int type = -1;
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

                // The extra info is logged at error level on every mobile check.
                Log.e("networkInfo.getExtraInfo()",
                        "networkInfo.getExtraInfo() is " + networkInfo
                                .getExtraInfo());
                // Lower-cased first, so "CMNET" also gives 3. No extra info gives 2.
                if (networkInfo.getExtraInfo() != null && networkInfo.getExtraInfo().toLowerCase().equals("cmnet")) {
                    type = 3;
                } else {
                    type = 2;
                }
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                type = 1;
            }
        }
        return type;
    }

}
