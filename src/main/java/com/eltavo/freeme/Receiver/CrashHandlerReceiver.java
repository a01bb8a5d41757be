/*
 * When connectivity changes and a network is available, sends the stored crash reports, but only
 * if the crash directory exists.
 */
package com.eltavo.freeme.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.eltavo.freeme.Download.DownloadUtils;
import com.eltavo.freeme.common.CrashHandler;

import java.io.File;

public class CrashHandlerReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(final Context context, Intent intent) {
		
		if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			if(DownloadUtils.isNetworkAvailable(context)) {
				
				// The path is externalDir + "/EltaVoFreeMe/crash". Nothing is sent unless that
				// directory exists.
				File file = new File(new StringBuilder().append(CrashHandler.externalDir).append("/").append("EltaVoFreeMe").append("/").append("crash").toString());
				if(file.exists()&&file.isDirectory()) {
					// onReceive runs on the main thread, so reporting is moved to its own thread
					// and the receiver returns at once; the context is final so the thread can use
					// it.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							CrashHandler.getInstance().reportCrashes(context);
						}
					}).start();
					
				}
			}
		}
		
		
	}

}
