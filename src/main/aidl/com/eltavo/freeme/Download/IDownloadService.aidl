package com.eltavo.freeme.Download;

interface IDownloadService {
	void addDownloadTask(String url, String appName);
	void registerClient(IBinder binder);
}
