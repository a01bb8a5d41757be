/*
 * Runs the self-update flow as a started service. onStartCommand turns the startFlag extra into a
 * message for handler, which starts at most one UpdateCheckThread and at most one download thread
 * at a time. The current download is stored as one comma-separated string in the sp_update_self
 * preferences, and the newest known version is stored in newInfoSp. The handler and both threads
 * read and rewrite these stores. onCreate must run before any method that uses prefs.
 */
package com.eltavo.freeme.updateself;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.eltavo.freeme.Download.DownloadUtils;
import com.eltavo.freeme.R;
import com.eltavo.freeme.updateself.UpdateManager.UpdateInfo;

import java.io.File;
import java.util.List;

public class UpdateSelfService extends Service {

	private static final String SHARED_PREF_NAME = "sp_update_self";
	private static final String PREF_KEY_DOWNLOAD_INFO_STR = "key_downinfo_str";
	
	/**
	 * Kept so that a new thread starts only when the previous one is null or has finished.
	 */
	private Thread checkThread;
	private Thread downloadThread;
	UpdateManager updateManager;
	
	private SharedPreferences prefs;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		DownloadUtils.log("开启更新服务");
		updateManager = UpdateManager.getInstance(this);
		prefs = this.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Static counterpart of loadDownloadInfo for callers that have only a Context; it returns null
	 * when no record is stored.
	 */
	public static DownloadInfo getDownloadInfo(Context context){
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		String infoStr = prefs.getString(PREF_KEY_DOWNLOAD_INFO_STR, null);
		if(infoStr != null){
			return new DownloadInfo(infoStr);
		}
		return null;
	}

    /**
     * 读取下载信息
     */
	final DownloadInfo loadDownloadInfo(){
		String infoStr = prefs.getString(PREF_KEY_DOWNLOAD_INFO_STR, null);
		if(infoStr != null){
			return new DownloadInfo(infoStr);
		}
		return null;
	}

    /**
     * 读取最新的版本信息
     */
	public final UpdateInfo getNewVersionInfo(){
		// Returns null unless the stored version code is above the installed one (for example 12
		// over 11) and both url and md5 are stored. An empty store gives versionCode 0, which
		// loses to any installed code of 0 or more; policy falls back to 2.
		SharedPreferences sp = getSharedPreferences("newInfoSp", MODE_PRIVATE);
		UpdateInfo info = new UpdateInfo();
		info.versionCode = sp.getInt("versionCode", 0);
		PackageInfo pkgInfo = DownloadUtils.getPackageInfo(this, this.getPackageName());
		if(info.versionCode > pkgInfo.versionCode){
			info.content = sp.getString("content", null);
			info.title = sp.getString("title", null);
			info.policy = sp.getInt("policy", 2);
			info.url = sp.getString("url", null);
			info.md5 = sp.getString("md5", null);
			if(info.url != null && info.md5 != null){
				return info;
			}
		}		
		return null;
	}

    /**
     * 静态读取最新的版本信息
     */
    public static UpdateInfo readNewVersionInfo(Context context){
        // Applies the same rules as getNewVersionInfo, but works with any Context and needs no
        // running service.
        SharedPreferences sp = context.getSharedPreferences("newInfoSp", MODE_PRIVATE);
        UpdateInfo info = new UpdateInfo();
        info.versionCode = sp.getInt("versionCode", 0);
        PackageInfo pkgInfo = DownloadUtils.getPackageInfo(context, context.getPackageName());
        if(info.versionCode > pkgInfo.versionCode){
            info.content = sp.getString("content", null);
            info.title = sp.getString("title", null);
            info.policy = sp.getInt("policy", 2);
            info.url = sp.getString("url", null);
            info.md5 = sp.getString("md5", null);
            if(info.url != null && info.md5 != null){
                return info;
            }
        }
        return null;
    }
	
	public final void saveNewVersionInfo(UpdateInfo info){
		SharedPreferences sp = getSharedPreferences("newInfoSp", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("title", info.title);
		editor.putString("content", info.content);
		editor.putInt("versionCode", info.versionCode);
		editor.putInt("policy", info.policy);
		editor.putString("url", info.url);
		editor.putString("md5", info.md5);
		editor.commit();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        DownloadUtils.log("onStartCommand");
		if(intent != null){
			// -1 marks an intent without a startFlag. Such intents, and a null intent as on a
			// sticky restart, post nothing.
			int startFlag= intent.getIntExtra("startFlag", -1);
			if(startFlag != -1){
				handler.sendEmptyMessage(startFlag);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Created without a Looper, so it binds to the thread that constructs the service, which is
	 * the main thread; worker threads post here to reach it.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {			
            Log.i("UpdateSelfService","msg.what : " + msg + "--------------");
			switch (msg.what) {
			case 1:{// check for an update
				// At most one check runs; a request that arrives while a check is alive is
				// dropped.
				if(checkThread == null || !checkThread.isAlive()){
					checkThread = new UpdateCheckThread(UpdateSelfService.this);
					checkThread.start();
				}				
			}	
				break;
			case 2:// install the downloaded apk, downloading it first if needed
				// Reuses the stored record: a cached apk with a matching MD5 is installed
				// directly, and otherwise it is downloaded again.
				DownloadInfo info = loadDownloadInfo();
				File apkFile = info.apkFile();
				if(apkFile.exists() && DownloadUtils.getFileMd5(apkFile.getAbsolutePath()).equals(info.md5)){
					installApk(info);
				}else{
					startDownload(info);
				}
				break;
			case 3:// download the new version
				UpdateInfo updateInfo = getNewVersionInfo();
				if(updateInfo != null){
					// The silent path uses type 2, which suppresses the download notifications in
					// startDownload. Its break leaves the switch, so the type 1 path below is
					// skipped.
					if(updateInfo.policy == 4 && !UpdateManager.notified){
						DownloadInfo silentInfo = new DownloadInfo(updateInfo.md5, updateInfo.url, 2, updateInfo.versionCode);
						saveDownloadInfo(silentInfo);
						File silentFile = silentInfo.apkFile();
						if(silentFile.exists() && DownloadUtils.getFileMd5(silentFile.getAbsolutePath()).equals(silentInfo.md5)){
							silentInfo.status = 4;
							saveDownloadInfo(silentInfo);
							installApk(silentInfo);
						}else{
							startDownload(silentInfo);
						}
						break;
					}
					// Clears the flag so that a later check with policy 4 takes the silent path
					// again.
					UpdateManager.notified = false;
					DownloadInfo manualInfo = new DownloadInfo(updateInfo.md5, updateInfo.url, 1, updateInfo.versionCode);
					saveDownloadInfo(manualInfo);
					File manualFile = manualInfo.apkFile();
					if(manualFile.exists() && DownloadUtils.getFileMd5(manualFile.getAbsolutePath()).equals(manualInfo.md5)){
						manualInfo.status = 4;
						saveDownloadInfo(manualInfo);
						installApk(manualInfo);
					}else{
						startDownload(manualInfo);
					}
				}
				break;				
			case 4:{// download progress
                // arg1 is the percentage; for example, 42 shows the content text followed by "42%"
                // and a bar 42 out of 100 full.
                int progress = msg.arg1;
				String ticker = getString(R.string.notifi_downloading_title);
				String content = getString(R.string.notifi_downloading_content_1);
				Intent intent = new Intent();
				NotificationHelper.showNotification(UpdateSelfService.this, intent, content, ticker, content + progress + "%", false, progress);
			}
				break;
			case 5:// no update available
				// The toast appears only when the flag was set, and clearing the flag makes it
				// show once.
				if(UpdateManager.notified){
					UpdateManager.notified = false;
					Toast.makeText(UpdateSelfService.this, R.string.newest_version, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Stores status, md5, url, type, progress and size joined by commas; for example, status 2,
	 * type 1, progress 0 and size 0 give "2,<md5>,<url>,1,0,0". loadDownloadInfo passes this same
	 * string to new DownloadInfo(String), so the field order is part of that format.
	 */
	public final void saveDownloadInfo(DownloadInfo info){
		SharedPreferences.Editor editor = prefs.edit();
		StringBuilder builder = new StringBuilder();
		builder.append(Integer.toString(info.status));builder.append(",");
		builder.append(info.md5);builder.append(",");
		builder.append(info.url);builder.append(",");
		builder.append(Integer.toString(info.type));builder.append(",");
		builder.append(Integer.toString(info.progress));builder.append(",");
		builder.append(Long.toString(info.size));
		editor.putString(PREF_KEY_DOWNLOAD_INFO_STR, builder.toString());
		editor.commit();
	}
	
	public final void clearDownloadInfo(){
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(PREF_KEY_DOWNLOAD_INFO_STR);
		editor.commit();
	}

	/**
	 * Installs only when the apk's MD5 equals info.md5; on a mismatch it logs both values and does
	 * nothing else. Otherwise it tries tryInstall first, then a broadcast to one particular system
	 * package, and finally the system installer screen.
	 */
	@SuppressWarnings("deprecation")
	void installApk(DownloadInfo info){
		File apkFile = info.apkFile();
		String fileMD5 = DownloadUtils.getFileMd5(apkFile.getAbsolutePath());
		if(!fileMD5.equals(info.md5)){
			DownloadUtils.logError("UpdateSelfService", "installApkFile", "apk file incorrect, file md5: " + fileMD5);
			DownloadUtils.logError("UpdateSelfService", "installApkFile", "apk file incorrect, right md5:" + info.md5);
		}else{
			if (DownloadUtils.tryInstall(apkFile)) {
				return;
			}
			List<PackageInfo> packages = getPackageManager().getInstalledPackages(0); 
			boolean sentToMarket = false;
			for(PackageInfo p:packages){
				// The package must be a system app (FLAG_SYSTEM) with version code 88 or more; the
				// broadcast carries this app's package name under "package".
				if(p.packageName.equals("com.zhuoyi.market") && p.versionCode >= 88 && ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 )){
					Log.i("UpdateSelfService" , "versionCode >= 88 :" + p.versionCode);
					Intent intent = new Intent("com.zhuoyi.market.install.apk");
					intent.putExtra("package", getPackageName());
					sendBroadcast(intent);
					sentToMarket = true;
					break;
				}
			}
			//continue current installation manually
			if(!sentToMarket){
				//prompt user to install apk
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// NEW_TASK is needed because a Service has no activity task to start into.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(apkFile),
						"application/vnd.android.package-archive");
				startActivity(intent);
			}
		}		
	}

	/**
	 * If a download thread is still alive, the call is ignored along with its info.
	 */
	final void startDownload(final DownloadInfo info){
		if(downloadThread == null || !downloadThread.isAlive()){
			downloadThread = new Thread(){
				@Override
				public void run() {
					info.status = 2;
					saveDownloadInfo(info);
					String ticker = "";
					String content = "";
					if(info.type != 2){
						ticker = getString(R.string.notifi_downloading_title);
						content = getString(R.string.notifi_downloading_content_1);
						Intent intent = new Intent();
						NotificationHelper.showNotification(UpdateSelfService.this, intent, content, ticker, content, false,
                                NotificationHelper.noProgress);
					}					
					
					// Blocks this worker thread until the downloader returns one of the result
					// codes handled below.
					int result = updateManager.download(info, handler);					
					boolean autoCancel = true;
					
					// Result 1 is marked complete, saved and installed. Results 0 and 3 replace
					// the stored record with info, while result 2 only removes it. Only result 0
					// keeps its final notification after a tap, and only result 3 makes the tap
					// broadcast the resumedown action.
					if(result == 1){
						info.markComplete();
						saveDownloadInfo(info);
						Log.i("UpdateSelfService",info.status + "----------------");
						ticker = getString(R.string.notifi_download_complete_title);
						content = getString(R.string.notifi_download_complete_content);
						installApk(info);
					}else if(result == 0){
						clearDownloadInfo();
						saveDownloadInfo(info);
						ticker = getString(R.string.notifi_download_http_error_title);
						content = getString(R.string.notifi_download_http_error_content);
						autoCancel = false;
					}else if(result == 3){
						clearDownloadInfo();
						saveDownloadInfo(info);
						ticker = getString(R.string.notifi_download_space_insufficient_title);
						content = getString(R.string.notifi_download_space_insufficient_content);
					}else if(result == 2){
						clearDownloadInfo();
						ticker = getString(R.string.notifi_download_sdcard_lost_title);
						content = getString(R.string.notifi_download_sdcard_lost_content);
					}
					// Type 2 downloads stay silent; other types finish with a notification that
					// replaces the progress one, since all use id 1.
					if(info.type != 2){
						Intent intent = null;
						if(result == 3){
							intent = new Intent("com.eltavo.freeme.updateself.resumedown");
						}else{
							intent = new Intent();
						}
						NotificationHelper.showNotification(UpdateSelfService.this, intent, content, ticker, content, autoCancel, NotificationHelper.noProgress);
					}
				}
			};
			downloadThread.start();
		}		
	}
	
}
