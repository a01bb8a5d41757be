/*
 * Describes one self-update download. It is either built new from an update's md5, url, type and
 * version code, or parsed back from its stored comma string. The md5 names all three files in the
 * download directory: the finished apk, the part file that HttpDownloader writes and the info
 * file. Downloads of different content therefore never share files.
 */
package com.eltavo.freeme.updateself;

import com.eltavo.freeme.Download.DownloadUtils;

import java.io.File;

/**
 * 自更新下载信息。status: 1 待下载，2 下载中，4 已下载、安装中；type: 1 手动，2 静默。
 * The stored form is the string saveDownloadInfo writes: status,md5,url,type,progress,size.
 */
public final class DownloadInfo {
	public int status;
	public String md5;
	public String url;
	public int type;
	public int progress;
	public long size;
	public int versionCode;

	public DownloadInfo(String infoStr) {
		// Needs at least six fields in the stored order. Fewer fields throw an index exception,
		// and a non-number throws NumberFormatException. A comma inside the url would shift the
		// later fields. versionCode is not stored and stays 0.
		String[] split = infoStr.split(",");
		status = Integer.parseInt(split[0]);
		md5 = split[1];
		url = split[2];
		type = Integer.parseInt(split[3]);
		progress = Integer.parseInt(split[4]);
		size = Long.parseLong(split[5]);
	}

	public DownloadInfo(String md5, String url, int type, int versionCode) {
		// A new download starts as pending (status 1), with progress and size at 0 until transfer
		// fills them.
		this.status = 1;
		this.md5 = md5;
		this.url = url;
		this.type = type;
		this.versionCode = versionCode;
	}

	public File apkFile() {
		return new File(DownloadUtils.getDownloadDir(), md5 + ".apk");
	}

	public File partFile() {
		return new File(DownloadUtils.getDownloadDir(), md5 + ".apk.part");
	}

	public File infoFile() {
		return new File(DownloadUtils.getDownloadDir(), md5 + ".info");
	}

	/**
	 * 下载完成：part 文件改名为 apk，开始安装
	 */
	public void markComplete() {
		// Status 4 and progress 100 are set after the rename, which moves the part file's bytes to
		// the apk name.
		partFile().renameTo(apkFile());
		status = 4;
		progress = 100;
	}
}
