/*
 * Only the dialog action has an effect: the received intent itself, extras included, is retargeted
 * at UpdateDialogActivity and started.
 */
package com.eltavo.freeme.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eltavo.freeme.updateself.UpdateDialogActivity;

public class UpdateSelfAlarmReciver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		if (intentAction.equals("com.zhuoyi.news.updatequery.alarm")) {
		} else if (intentAction.equals("com.zhuoyi.news.updateself.alarm")) {
		} else if (intentAction.equals("com.eltavo.freeme.updateself.dialog")) {
			intent.setClass(context, UpdateDialogActivity.class);
			// A receiver's context is not an activity, so the new-task flag is needed to start an
			// activity from it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

}
