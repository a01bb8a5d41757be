/*
 * Keeps the queue of APK downloads for the service, saves each task to SharedPreferences keyed by
 * URL, and runs the tasks one at a time on a single background thread. New tasks come in through
 * addDownloadTask and restarts through resumeDownload; both start a thread only when none is
 * alive. HttpDownloader downloads each task, and the outcome is saved, reported to the client
 * through ClientNotifier and shown as a notification. A finished APK is then handed on for
 * installation.
 */
package com.eltavo.freeme.Download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.eltavo.freeme.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class DownloadPool {
	private DownloadService service;
	private ClientNotifier notifier;
	/**
	 * Queue order by URL; the loop always downloads the head, and an entry is removed only after a
	 * successful download.
	 */
	private ArrayList<String> taskKeys;
	/**
	 * URL to task, holding the same keys as taskKeys.
	 */
	private HashMap<String, DownloadTask> tasks;
	private Thread downloadThread;
	private HttpDownloader downloader;
	private SharedPreferences prefs;
	private NotificationManager notificationManager;
	private PackageManager packageManager;
	private String packageName;

	DownloadPool(DownloadService service, ClientNotifier notifier) {
		this.service = service;
		this.notifier = notifier;
		taskKeys = new ArrayList<String>();
		tasks = new HashMap<String, DownloadTask>();
		downloader = new HttpDownloader(this.service, this);

		prefs = service.getSharedPreferences("downloadSp",
				Context.MODE_PRIVATE);
		notificationManager = (NotificationManager) this.service
				.getSystemService(Context.NOTIFICATION_SERVICE);
		packageManager = this.service.getPackageManager();
		packageName = this.service.getPackageName();

		// Any task left in preferences, including failed ones, is queued again but not started
		// until addDownloadTask or resumeDownload runs.
		restoreTasks();
	}

	public void addDownloadTask(DownloadTask task) {
		String key = task.getUrl();

		// An empty map cannot hold the key, so every branch except the duplicate one queues the
		// task; a duplicate URL keeps its first task and app name.
		if (tasks.size() > 0) {
			if (!tasks.containsKey(key)) {
				// 已有的任务可能已失败而没有下载线程，启动之（线程在运行时不重复启动）
				putTask(key, task);
				startDownloadThread();
			} else {
				DownloadUtils
						.log("downloadPool",
								"addDownloadEvent",
								"this download event already exist, url=" + key);
				startDownloadThread();
			}
		} else {
			// 当前没有任何下载任务，添加之
			putTask(key, task);
			startDownloadThread();
		}
	}

	private void putTask(String key, DownloadTask task) {
		// 发出任务已添加的通知
		String notificationMessage = service.getString(
				R.string.notifi_download_add_event_ticker, task.getAppName());
		showTickerNotification(notificationMessage);

		tasks.put(key, task);
		taskKeys.add(key);
		saveTask(task);
	}

	public void resumeDownload() {
		if (tasks.size() > 0) {
			startDownloadThread();
		} else {
			DownloadUtils.log("downloadPool",
					"resumeDownload", "no any download event now, do nothing");
		}
	}

	private void startDownloadThread() {
		// 闲时才有下载线程，忙时只更新下载集合
		if (downloadThread == null || !downloadThread.isAlive()) {
			downloadThread = new Thread() {
				@Override
				public void run() {
					if (DownloadUtils.isNetworkAvailable(service)) {
						// Each pass downloads the head; success removes it so the next task
						// becomes the head, and any failure breaks out with the failed task still
						// at the head, so it is retried on the next start.
						while (taskKeys.size() > 0) {
							String key = taskKeys.get(0);
							DownloadTask task = tasks.get(key);
							if (!runDownloadTask(task)) {
								DownloadUtils
										.log(
												"downloadPool",
												"run",
												"download failed, stop download");
								break;
							}
						}

						// An empty queue here means every task finished; after a failure, the
						// error notification from runDownloadTask stays instead.
						if (taskKeys.size() == 0) {
							// 新的下载事件list为空，表示下载完成，显示通知
							String title = service
									.getString(R.string.notifi_download_complete_title);
							String content = service
									.getString(R.string.notifi_download_complete_content);
							Intent intent = new Intent();
							showNotification(intent, content, title, content,
									Notification.FLAG_AUTO_CANCEL);
						}
						// Cleared so the next add or resume starts a fresh thread; the network
						// branch below leaves it set, but that thread has ended, so isAlive still
						// lets a new one start.
						downloadThread = null;
					} else {
						DownloadUtils
								.log("downloadPool", "run",
										"network is unavailable, stop download thread");
						String title = service
								.getString(R.string.notifi_download_http_error_title);
						String content = service
								.getString(R.string.notifi_download_http_error_content);
						// DownloadReceiver turns this intent into a DownloadService start with
						// startFlag 1, which ends in resumeDownload, so the notification can
						// restart the queue.
						Intent noticeIntent = new Intent(
								"com.zhuoyi.tydNews.action.startDownloadService");
						noticeIntent.putExtra("startFlag", 1);
						showNotification(
								noticeIntent,
								content,
								title,
								content,
								Notification.FLAG_ONGOING_EVENT
										| Notification.FLAG_NO_CLEAR);
					}
				}
			};
			downloadThread.start();
		}
	}

	/**
	 * @return true if download success; false if download failed.
	 */
	private boolean runDownloadTask(DownloadTask task) {
		try {
			String title = service.getString(R.string.notifi_downloading_title);
			String content = service.getString(R.string.notifi_downloading_content,
					task.getAppName());
			showNotification(new Intent(), content, title, content,
					Notification.FLAG_NO_CLEAR);

			// A never-started task first removes any file already at its .tmp path, so it does not
			// begin with a leftover file of the same name.
			if (task.getStatus() == 0) {
				File file = new File(task.getFilePath());
				if (file.exists()) {
					file.delete();
				}
			}
			// The downloading status is saved before the transfer, so a task killed mid-download
			// is reloaded with status 1 and keeps its file.
			task.setStatusDownloading();
			saveTask(task);
			// 发出下载状态开始的通知
			notifier.sendStatus(1, task);

			// Results handled: 0 HTTP error, 1 done, 2 storage lost, 3 no space; any other value
			// fails the task and leaves its saved status at 1.
			int result = downloader.download(task);
			String url = task.getUrl();
			switch (result) {
			case 0:
				task.setStatusError();
				saveTask(task);
				notifier.sendStatus(4, task);
				title = service.getString(R.string.notifi_download_http_error_title);
				content = service.getString(R.string.notifi_download_http_error_content);
				Intent httpErrorIntent = new Intent(
						"com.zhuoyi.tydNews.action.startDownloadService");
				httpErrorIntent.putExtra("startFlag", 1);
				showNotification(httpErrorIntent, content, title, content,
						Notification.FLAG_ONGOING_EVENT
								| Notification.FLAG_NO_CLEAR);
				return false;
			case 1:
				taskKeys.remove(0);
				tasks.remove(url);

				SharedPreferences.Editor editor = prefs.edit();
				editor.remove(url);
				editor.commit();
				// Renames the .tmp file to .apk, so getFilePath below points at the finished file.
				task.markCompleted();
				// 发出下载完成的通知
				notifier.sendStatus(5, task);
				
				File file = new File(task.getFilePath());
				// 解析apk文件得到包名
				PackageInfo packageInfo = service.getPackageManager()
						.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
				// An APK that cannot be parsed still counts as a success, so the queue moves on,
				// but it is not installed.
				if (packageInfo == null) {
					DownloadUtils
							.logError("downloadPool",
									"downloadApk", "apk file can not be parsed, error.");
					return true;
				}
				
				// The package name is broadcast with a quiet-install action, then installApk is
				// tried directly; the system installer screen opens only if that fails.
				Intent quietInstall = new Intent("android.intent.action.INSTALL_APK_QUIETLY");
				quietInstall.putExtra("package", packageInfo.packageName);
				service.sendBroadcast(quietInstall);
				if (!DownloadUtils.installApk(file)) {
					DownloadUtils.log(
							"downloadPool", "downloadApk",
							"install failed, start system activity to install");
					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					installIntent.setDataAndType(Uri.fromFile(file),
							"application/vnd.android.package-archive");
					service.startActivity(installIntent);
				} else {
					DownloadUtils.log(
							"downloadPool", "downloadApk",
							"install success");
					String installedTicker = service.getString(
							R.string.notifi_download_installed_ticker,
							task.getAppName());
					showTickerNotification(installedTicker);
				}
				return true;
			case 2:
				task.setStatusError();
				saveTask(task);
				notifier.sendStatus(3, task);
				title = service
						.getString(R.string.notifi_download_sdcard_lost_title);
				content = service
						.getString(R.string.notifi_download_sdcard_lost_content);
				Intent sdCardLostIntent = new Intent(
						"com.zhuoyi.tydNews.action.startDownloadService");
				sdCardLostIntent.putExtra("startFlag", 1);
				showNotification(sdCardLostIntent, content, title, content,
						Notification.FLAG_ONGOING_EVENT
								| Notification.FLAG_NO_CLEAR);
				// Unlike cases 0 and 3, this only leaves the switch and reaches the shared return
				// false below.
				break;
			case 3:
				task.setStatusError();
				saveTask(task);
				notifier.sendStatus(2, task);
				title = service
						.getString(R.string.notifi_download_space_insufficient_title);
				content = service
						.getString(R.string.notifi_download_space_insufficient_content);
				Intent noSpaceIntent = new Intent(
						"com.zhuoyi.tydNews.action.startDownloadService");
				noSpaceIntent.putExtra("startFlag", 1);
				showNotification(noSpaceIntent, content, title, content,
						Notification.FLAG_ONGOING_EVENT
								| Notification.FLAG_NO_CLEAR);
				return false;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Every call uses notification id 0, so each progress, error or completion notice replaces the
	 * previous one.
	 */
	private void showNotification(Intent intent, String ticker, String title,
			String content, int flags) {
		PendingIntent pendingIntent = PendingIntent.getBroadcast(service, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification(R.drawable.notify_sms,
				ticker, System.currentTimeMillis());
		notification.flags = flags;
		notification.setLatestEventInfo(service, title, content, pendingIntent);
		notificationManager.notify(0, notification);
	}

	/**
	 * Uses id 1, separate from the status notice, so posting and cancelling it leaves that notice
	 * in place.
	 */
	private void showTickerNotification(String theTicker) {
		Notification notification = new Notification(R.drawable.notify_sms,
				theTicker, System.currentTimeMillis());
		Intent nullIntent = new Intent();
		PendingIntent pendingIntent = PendingIntent.getBroadcast(service, 0,
				nullIntent, PendingIntent.FLAG_ONE_SHOT);
		notification.setLatestEventInfo(service, "", "", pendingIntent);

		// 只显示滚动提示，随即取消
		notificationManager.notify(1, notification);
		notificationManager.cancel(1);
	}

	/**
	 * The URL is the preference key, so saving a task again overwrites its earlier entry.
	 */
	public void saveTask(DownloadTask task) {
		String key = task.getUrl();

		// 对SharedPreferences执行操作
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, task.serialize());
		editor.commit();
	}

	private void restoreTasks() {
		// The order of the preference map is not defined, so restored tasks may run in a different
		// order than they were added.
		Map<String, ?> map = prefs.getAll();
		taskKeys.clear();
		tasks.clear();
		if (map != null) {
			Set<?> entrySet = map.entrySet();
			for (Object object : entrySet) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> entry = (Map.Entry<String, String>) object;
				String taskContent = entry.getValue();
				DownloadTask task;
				try {
					task = new DownloadTask(taskContent);
					String key = task.getUrl();

					tasks.put(key, task);
					taskKeys.add(key);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
