/*
 * Holds one APK download (its URL, app name, bytes done and status) and round-trips it through the
 * comma-separated string that is saved in preferences and sent to clients. The file sits in the
 * download directory as the app name plus .apk.tmp until markCompleted renames it to .apk.
 */
package com.eltavo.freeme.Download;

import java.io.File;

public final class DownloadTask {
	private String url;
	private String fileName;
	private String appName;
	private long downloadedBytes;// 该文件已下载的大小
	private int status; // 0未开始， 1下载中， 2error, 3完成

	DownloadTask(String url, String appName) {
		this.url = url;
		this.appName = appName;
		this.fileName = baseName(appName) + ".apk.tmp";
		status = 0;
	}

	DownloadTask(String taskString) throws Exception {
		// the url comes last and may hold commas itself
		String[] split = taskString.split(",", 4);
		status = Integer.parseInt(split[0]);
		appName = split[1];
		downloadedBytes = Long.parseLong(split[2]);
		url = split[3];
		fileName = baseName(appName) + ".apk.tmp";
	}

	private static String baseName(String name) {
		// Keeps only the last path segment, so an app name like a/b gives the file b, and a null
		// name becomes the text null.
		return new File(String.valueOf(name)).getName();
	}

	public int getStatus() {
		return status;
	}

	public void setDownloadedBytes(long downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
	}

	public String serialize() {
		return Integer.toString(status) + "," + appName + ","
				+ Long.toString(downloadedBytes) + "," + url;
	}

	public String getUrl() {
		return url;
	}

	public String getFilePath() {
		return DownloadUtils.getDownloadDir() + File.separator + fileName;
	}

	public long getDownloadedBytes() {
		return downloadedBytes;
	}

	public String getAppName() {
		return appName;
	}

	public long getDownloadedLength() {
		File file = new File(getFilePath());
		return file.length();
	}

	public void setStatusDownloading() {
		status = 1;
	}

	public void setStatusError() {
		status = 2;
	}

	public void markCompleted() {
		status = 3;
		// The old path is taken before fileName changes, because getFilePath reads it.
		File file = new File(getFilePath());
		fileName = baseName(appName) + ".apk";
		file.renameTo(new File(getFilePath()));
	}
}
