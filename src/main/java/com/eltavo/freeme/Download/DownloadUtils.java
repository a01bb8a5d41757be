/*
 * Static helpers shared by the download code. The network checks decide whether and how downloads
 * may run, and the storage check and download directory tell HttpDownloader and DownloadInfo where
 * files go. getFileMd5 lets callers compare a finished file with an expected digest. installApk
 * never installs: it logs and returns false, so the caller falls back to the system install
 * screen. No state is kept, and every check reads the system afresh on each call.
 */
package com.eltavo.freeme.Download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.eltavo.freeme.common.NewsAppUtils;
import com.eltavo.freeme.common.PackageUtils;
import com.eltavo.freeme.common.SignUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public final class DownloadUtils {
	private static final String TAG = "Download";

	/**
	 * Only the active network counts. The result is false when there is none or when it is still
	 * connecting.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Returns true only when the active network is connected and is Wi-Fi, so a connected mobile
	 * network gives false.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * MEDIA_MOUNTED means mounted for reading and writing, so a read-only mount gives false.
	 */
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 下载目录：扩展存储下的 /EltaVoFreeMe/download
	 */
	public static String getDownloadDir() {
		return NewsAppUtils.getExternalStorageDir() + "/EltaVoFreeMe/download";
	}

	public static PackageInfo getPackageInfo(Context context, String packageName) {
		return PackageUtils.getPackageInfo(context, packageName);
	}

	/**
	 * MD5 of the file as lower-case hex, or "" when it cannot be read.
	 */
	public static String getFileMd5(String path) {
		// in stays null until the stream opens, so finally closes only a stream that was actually
		// opened.
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			// Reading in 8 KB blocks digests a large APK without loading it whole into memory.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			return SignUtil.toHex(digest.digest());
		} catch (Exception e) {
			// Any failure, such as a missing file or a read error, gives "", which can never equal
			// a real 32-character digest.
			return "";
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 静默安装需要系统签名，普通应用没有这个权限，返回 false 后由调用者启动系统安装界面
	 */
	public static boolean installApk(File apkFile) {
		log(TAG, "installApk", "quiet install is not available for " + apkFile);
		return false;
	}

	/**
	 * Delegates unchanged, so callers get the same false and must start the system install screen
	 * themselves.
	 */
	public static boolean tryInstall(File apkFile) {
		return installApk(apkFile);
	}

	/**
	 * 静默下载只在 Wi-Fi 下进行
	 */
	public static boolean canDownloadSilently(Context context) {
		// With mobile data or no network this gives false, so silent downloads wait.
		return isWifiConnected(context);
	}

	public static void log(String msg) {
		Log.i(TAG, msg);
	}

	/**
	 * Writes at info level as "method: msg" under the given tag. logInfo produces the same output.
	 */
	public static void log(String tag, String method, String msg) {
		Log.i(tag, method + ": " + msg);
	}

	public static void logDebug(String msg) {
		Log.d(TAG, msg);
	}

	public static void logInfo(String tag, String method, String msg) {
		Log.i(tag, method + ": " + msg);
	}

	/**
	 * Same "method: msg" form as the other tagged logs, but at error level.
	 */
	public static void logError(String tag, String method, String msg) {
		Log.e(tag, method + ": " + msg);
	}
}
