/*
 * Runs the update check off the main thread and acts on its result code. On 0 it discards any
 * earlier partial download and its stored record. It then either posts a notification whose tap
 * broadcasts the dialog action, or, under policy 4 when silent download is allowed, installs or
 * downloads without notifications. On 1 it posts message 5 to the service handler, which runs on
 * the thread that created the service.
 */
package com.eltavo.freeme.updateself;

import android.content.Intent;

import com.eltavo.freeme.Download.DownloadUtils;
import com.eltavo.freeme.R;
import com.eltavo.freeme.updateself.UpdateManager.UpdateInfo;

import java.io.File;

final class UpdateCheckThread extends Thread{
	final UpdateSelfService service;
	
	UpdateCheckThread(UpdateSelfService service){
		this.service = service;
	} 
	
	@Override
	public final void run(){
		int result = service.updateManager.checkUpdate();
		DownloadUtils.log("result :"+result);
		if(result == 0){
			UpdateInfo updateInfo = service.getNewVersionInfo();
			{//删除无用apk
				DownloadInfo info = service.loadDownloadInfo();
				if(info == null){
					DownloadUtils.logInfo("UpdateSelfService", "deleteUnuselessFile", "no history download info exist, do nothing");
				}else{
					File partFile = info.partFile();
					if(partFile.exists()){
						partFile.delete();
					}
					File infoFile = info.infoFile();
					if(infoFile.exists()){
						infoFile.delete();
					}
				}
			}
			// This runs even when no newer version is stored, so every successful check drops the
			// old download record.
			service.clearDownloadInfo();
			if(updateInfo != null){//有更新
				if(updateInfo.policy == 2 || UpdateManager.notified){
						Intent intent = new Intent("com.eltavo.freeme.updateself.dialog");
						NotificationHelper.showNotification(service, intent, service.getString(R.string.update_self_notification_ticker_text), service.getString(R.string.update_self_notification_title), service.getString(R.string.update_self_notification_content), true, -1);					
				}else{//静默下载安装
					if(updateInfo.policy == 4 && DownloadUtils.canDownloadSilently(service)){
						DownloadInfo info = new DownloadInfo(updateInfo.md5, updateInfo.url, 2, updateInfo.versionCode);
						service.saveDownloadInfo(info);
						File apkFile = info.apkFile();
						// A cached apk whose MD5 matches is saved with status 4 and installed
						// without being downloaded again.
						if(apkFile.exists() && DownloadUtils.getFileMd5(apkFile.getAbsolutePath()).equals(info.md5)){
							info.status = 4;
							service.saveDownloadInfo(info);
							service.installApk(info);
						}else{
							service.startDownload(info);
						}
					}
				}
			}
		}else if(result == 2){//出现错误
			DownloadUtils.log("检查更新出现错误--------");
		}else if(result == 1){//没有更新
			DownloadUtils.log("没有更新--------");
			service.handler.sendEmptyMessage(5);
		}	
	}

}
