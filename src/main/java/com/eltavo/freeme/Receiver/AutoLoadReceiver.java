/*
 * Reacts to three kinds of broadcast. The location alarm starts a location request. The load-data
 * alarm re-arms itself, then loads news according to the current network and the Wi-Fi-only
 * setting. Any other action starts the update-self load, and only on Wi-Fi. The load managers are
 * static fields on NewsApplication, so they must exist before a broadcast arrives.
 */
package com.eltavo.freeme.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.eltavo.freeme.Application.NewsApplication;
import com.eltavo.freeme.common.AlarmScheduler;
import com.eltavo.freeme.common.NewsAppUtils;

public class AutoLoadReceiver extends BroadcastReceiver {
    private final String TAG = "AutoLoadReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e("AutoLoadDataReceiver", "onReceive action ==" + action);
        if (action.equals("com.zhuoyi.news.location.alarm")) {
            NewsApplication.locationManager.startLocation(true);
        } else if (action.equals("com.zhuoyi.news.loaddata.alarm")) {
            ConnectivityManager cManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = cManager.getActiveNetworkInfo();

            // Re-arming comes before the network check, so the next alarm is set even when there
            // is no connection and nothing loads now.
            AlarmScheduler.scheduleLoadDataAlarm(
                    context,
                    NewsAppUtils
                            .getAutoLoadDataTime(context));

            if (activeNetInfo != null) {
                int type = activeNetInfo.getType();
                boolean onlyWifi = NewsAppUtils
                        .isOnlyWifiLoadData(context);
                // On mobile data the load runs only when the Wi-Fi-only setting is off. On Wi-Fi
                // it always runs and the stored auto-load time is updated. Other network types
                // load nothing.
                if (type == ConnectivityManager.TYPE_MOBILE) {
                    if (!onlyWifi) {
                        NewsApplication.autoLoadDataManager.startLoadAll();
                    }
                } else if(type == ConnectivityManager.TYPE_WIFI){
                    Log.e("AutoLoadReceiver", "com.zhuoyi.news.loaddata.alarm 777");
                    NewsApplication.autoLoadDataManager.startLoadAllNotify();
                    NewsAppUtils.updateAutoLoadDataTime(context);
                }
            }
        }else {
            ConnectivityManager cManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = cManager.getActiveNetworkInfo();
            if (activeNetInfo != null) {
                int type = activeNetInfo.getType();

                if (type == ConnectivityManager.TYPE_WIFI) {
                    NewsApplication.autoLoadDataManager.startLoadAllUpdateSelf();
                }
            }
        }

    }

}
