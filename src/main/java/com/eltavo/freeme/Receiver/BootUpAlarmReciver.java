/*
 * Whatever broadcast arrives, re-arms the location and load-data alarms from their stored times
 * and then resets the loading status of every widget through NewsAppWidgetProvider2; the action is
 * never checked.
 */
package com.eltavo.freeme.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eltavo.freeme.Widget.NewsAppWidgetProvider2;
import com.eltavo.freeme.common.AlarmScheduler;
import com.eltavo.freeme.common.NewsAppUtils;

public class BootUpAlarmReciver extends BroadcastReceiver{
	private static String TAG = "BootUpAlarmReciver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
        AlarmScheduler.scheduleLocationAlarm(context, NewsAppUtils.getStartLocationTime(context));
        AlarmScheduler.scheduleLoadDataAlarm(context,NewsAppUtils.getAutoLoadDataTime(context));
		NewsAppWidgetProvider2.resetAllLoadingStatus(context);
	}

}
