/*
 * Provides a single shared wrapper around an HttpDownloader, plus static helpers that start
 * UpdateSelfService with a startFlag extra. The service's onStartCommand forwards that extra as a
 * handler message code.
 */
package com.eltavo.freeme.updateself;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.eltavo.freeme.Download.HttpDownloader;

public final class UpdateManager {
	
	/**
	 * When this is set, the check thread notifies instead of downloading silently, handler message
	 * 3 takes the type 1 path, and message 5 shows a toast. The handler clears the flag in those
	 * last two cases.
	 */
	public static boolean notified = false;
	
	private UpdateSelfService service;
	private HttpDownloader downloader; 
	
	private static UpdateManager instance;
	private UpdateManager(UpdateSelfService service){
		this.service = service;
		this.downloader = new HttpDownloader(service);
	}
	
	/**
	 * Only the first call's service is used; later calls return the same instance and ignore their
	 * argument.
	 */
	public static UpdateManager getInstance(UpdateSelfService service){
		if(instance == null){
			instance = new UpdateManager(service);
		}
		return instance;
	}
	
	public static void startUpdateCheck(Context context){
		Intent intent = new Intent(context,UpdateSelfService.class);
		intent.putExtra("startFlag", 3);
		context.startService(intent);
	}
	
	public static void startInstall(Context context){
		Intent intent = new Intent(context,UpdateSelfService.class);
		intent.putExtra("startFlag", 2);
		context.startService(intent);
	}
	
	public static void startDownload(Context context){
		Intent intent = new Intent(context,UpdateSelfService.class);
		intent.putExtra("startFlag", 1);
		context.startService(intent);
	}
	
	public final int download(DownloadInfo info, Handler uiHandler){
		return downloader.download(info, uiHandler);
	}
	
	public final int checkUpdate(){
		return downloader.checkUpdate();
	}
	
	public static final class UpdateInfo{
		public int versionCode;
		public int policy;
		public String url;
		public String md5;
		public String content;
		public String title;
	}
}
