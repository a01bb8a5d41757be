/*
 * Turns the broadcast fired from DownloadPool's error notifications into a start of
 * DownloadService with startFlag 1, which resumes the queue; connectivity changes are received but
 * ignored.
 */
package com.eltavo.freeme.Download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class DownloadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		DownloadUtils.log("DownloadReceiver", "onReceive",
				"receive action:" + intentAction);

		if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// 不做任何处理
		}
		else if (intent.getAction().equals(
				"com.zhuoyi.tydNews.action.startDownloadService")) {
			int downloadFlag = intent.getIntExtra("startFlag", -1);
			// Intents without startFlag are ignored; any other value is forwarded as 1.
			if (downloadFlag != -1) {
				intent = new Intent(context, DownloadService.class);
				intent.putExtra("startFlag", 1);
				context.startService(intent);
			}
		}
	}

}
