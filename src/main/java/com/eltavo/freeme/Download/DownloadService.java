/*
 * Service that owns the download queue through the ClientNotifier singleton and exposes it over an
 * AIDL binder. Binder calls and start commands become handler messages, 1 to add a task and 2 to
 * resume, so this service drives the pool only from the handler's thread.
 */
package com.eltavo.freeme.Download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloadService extends Service {
	private ClientNotifier controller;
	private Messenger clientMessenger;

	private IBinder binder = new IDownloadService.Stub() {

		@Override
		public void addDownloadTask(String url, String appName) throws RemoteException {
			// The task is built here but queued only when the handler runs.
			DownloadTask task = new DownloadTask(url, appName);
			Message message = new Message();
			message.what = 1;
			message.obj = task;
			handler.sendMessage(message);
		}

		@Override
		public void registerClient(IBinder binder) throws RemoteException {
			if (binder == null) {
				clientMessenger = null;
			} else {
				clientMessenger = new Messenger(binder);
			}
			// Relies on onCreate having set controller, which happens before any bind is
			// delivered.
			controller.setMessenger(clientMessenger);
		}

	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			/** 新加入下载的event */
			case 1:
				DownloadTask task = (DownloadTask) msg.obj;
				controller.addTask(task);
				break;
			case 2:
				controller.resumeTasks();
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		controller = ClientNotifier.getInstance(DownloadService.this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A START_STICKY restart can deliver a null intent, which is skipped.
		if (intent != null) {
			int doFlag = intent.getIntExtra("startFlag", -1);
			if (doFlag != -1) {
				switch (doFlag) {
				case 1:
					handler.sendEmptyMessage(2);
					break;
				}

			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
