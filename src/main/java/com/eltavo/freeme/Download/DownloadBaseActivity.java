/*
 * Base activity that binds to DownloadService while visible, registers a Messenger so the service
 * can push status updates back, and turns each status code into a call to one of the abstract
 * hooks. onStart binds, onServiceConnected registers the messenger and calls onServiceReady, and
 * onStop clears the registration before unbinding. Subclasses add downloads with addDownloadApk,
 * which only works between onServiceReady and onStop.
 */
package com.eltavo.freeme.Download;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public abstract class DownloadBaseActivity extends Activity {
	private IDownloadService downloadService;
	/**
	 * Created during activity construction on the activity's thread, so status messages arrive and
	 * the hooks run there.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			String taskString = (String) msg.obj;

			// 校验消息中的任务数据，无法解析则忽略该消息
			try {
				new DownloadTask(taskString);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			// The codes match those DownloadPool passes to ClientNotifier.sendStatus; for example,
			// a download that returns the no-space result is sent as 2 and reaches onNoSpace.
			switch (what) {
			/** 下载状态回调 */
			case 1:
				DownloadUtils.log("DownBaseActivity",
						"handleMessage", "receive apk downloading msg");
				onDownloading();
				break;
			case 2:
				DownloadUtils.log("DownBaseActivity",
						"handleMessage", "receive no enough space msg");
				onNoSpace();
				break;
			case 3:
				DownloadUtils.log("DownBaseActivity",
						"handleMessage", "receive sdcard lost msg");
				onSdcardLost();
				break;
			case 4:
				DownloadUtils.log("DownBaseActivity",
						"handleMessage", "receive http error msg");
				onHttpError();
				break;
			case 5:
				DownloadUtils.log("DownBaseActivity",
						"handleMessage", "receive download complete msg");
				onDownloadComplete();
				break;
			case 8:
				DownloadUtils.log("DownBaseActivity",
						"handleMessage", "receive installing msg");
				onInstalling();
				break;
			case 6:
				DownloadUtils.log("DownBaseActivity",
						"handleMessage", "receive installed msg");
				onInstalled();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			DownloadUtils.log("DownBaseActivity",
					"onServiceConnected", "connected");

			downloadService = IDownloadService.Stub.asInterface(service);
			Messenger clientMessenger = new Messenger(messageHandler);
			try {
				// A failed registration is only logged; onServiceReady still runs.
				downloadService.registerClient(clientMessenger.getBinder());
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}

			onServiceReady();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			DownloadUtils.log("DownBaseActivity",
					"onServiceDisconnected", "disconnected");

			downloadService = null;
		}

	};

	@Override
	protected void onStart() {
		Intent intent = new Intent(DownloadBaseActivity.this,
				DownloadService.class);
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Registering null makes the service drop its messenger, so updates stop once the activity
		// is hidden; if the service never connected, downloadService is null and the general catch
		// absorbs that so unbinding still happens.
		try {
			downloadService.registerClient(null);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		unbindService(serviceConnection);
		downloadService = null;
		super.onStop();
	}

	protected abstract void onServiceReady();

	protected abstract void onDownloading();

	protected abstract void onNoSpace();

	protected abstract void onSdcardLost();

	protected abstract void onHttpError();

	protected abstract void onDownloadComplete();

	protected abstract void onInstalling();

	protected abstract void onInstalled();

	public final boolean addDownloadApk(String url, String appName)
			throws RemoteException {
		DownloadUtils.log("DownBaseActivity", "addDownloadApk",
				"url:" + url + ", app name:" + appName);

		// Returns false before the connection is made or after onStop, so callers can tell the
		// task was not queued.
		if (downloadService != null) {
			downloadService.addDownloadTask(url, appName);
			return true;
		} else {
			return false;
		}
	}
}
