/*
 * Runs the HTTP side of two flows: app downloads driven by DownloadPool with a DownloadTask, and
 * self-update downloads and checks driven by UpdateSelfService with a DownloadInfo. Both download
 * overloads go through transfer. It resumes from the current file length, writes through
 * RandomAccessFile and reports progress only when the whole percent changes, through the pool for
 * a task, or through the info fields and a handler message for self-update. checkUpdate posts an
 * encrypted device id, decodes the reply and hands a newer version to the update service. The
 * constructor used decides which of pool and updateService is set, so each instance must stay with
 * its own flow.
 */
package com.eltavo.freeme.Download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.eltavo.freeme.crypto.DesUtil;
import com.eltavo.freeme.updateself.DesCipher;
import com.eltavo.freeme.updateself.DownloadInfo;
import com.eltavo.freeme.updateself.GzipUtil;
import com.eltavo.freeme.updateself.UpdateManager.UpdateInfo;
import com.eltavo.freeme.updateself.UpdateSelfService;
import com.eltavo.freeme.updateself.UuidInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

/**
 * HTTP 下载：应用下载（DownloadPool）与自更新（UpdateSelfService）共用。
 * download 的结果：0 HTTP 错误，1 完成，2 存储卡不可用，3 空间不足；checkUpdate：0 有新版本，1 没有，2 出错。
 */
public final class HttpDownloader {
	public static final String UPDATE_URL = "http://update.example/updateself/check";
	/** 请求与应答的 DES 密钥 */
	public static final byte[] UPDATE_KEY = "YOUR_KEY".getBytes();

	/**
	 * context is the service that built this instance. pool is set only by the first constructor
	 * and updateService only by the second, and the other one stays null.
	 */
	private Context context;
	private DownloadPool pool;
	private UpdateSelfService updateService;

	public HttpDownloader(DownloadService service, DownloadPool pool) {
		this.context = service;
		this.pool = pool;
	}

	public HttpDownloader(UpdateSelfService service) {
		this.context = service;
		this.updateService = service;
	}

	public int download(DownloadTask task) {
		// Downloads straight to the task's file path. The result codes are those of transfer.
		return transfer(task.getUrl(), new File(task.getFilePath()), task, null, null);
	}

	/**
	 * 下载到 info 的 part 文件，非静默下载的进度以消息 4（arg1 为百分比）发给 handler
	 */
	public int download(DownloadInfo info, Handler handler) {
		// The part file keeps in-progress bytes apart from the final apk, which
		// DownloadInfo.markComplete renames into place.
		return transfer(info.url, info.partFile(), null, info, handler);
	}

	/**
	 * Resumes from what the file already holds with a Range request.
	 */
	private int transfer(String url, File file, DownloadTask task, DownloadInfo info, Handler handler) {
		// Checked before touching the file, so an unmounted card gives 2 without creating any
		// directory.
		if (!DownloadUtils.isExternalStorageAvailable()) {
			return 2;
		}
		file.getParentFile().mkdirs();
		// The current file length is the resume point. A new file gives 0, so no Range header is
		// sent.
		long done = file.length();
		HttpURLConnection conn = null;
		RandomAccessFile out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (done > 0) {
				// For example, 1000 bytes already on disk gives "bytes=1000-", which asks for the
				// rest of the file.
				conn.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int code = conn.getResponseCode();
			// Any other status, redirects included, ends with 0 and leaves the file as it was.
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				return 0;
			}
			// A 200 means the server ignored the Range and is sending the whole body, so the bytes
			// already held are discarded and writing starts at 0.
			if (code == HttpURLConnection.HTTP_OK) {
				done = 0;
			}
			// The content length counts only the bytes still to come. For example, a 206 reply of
			// 600 after 400 held gives a total of 1000. It is checked against free space before
			// anything is written.
			long remain = conn.getContentLength();
			if (remain > file.getParentFile().getUsableSpace()) {
				return 3;
			}
			long total = done + remain;
			out = new RandomAccessFile(file, "rw");
			// setLength trims the file to done, so after a 200 the old partial content is cut to 0
			// before the full body lands.
			out.setLength(done);
			out.seek(done);
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			int len;
			int lastPercent = -1;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				done += len;
				// The percent is of the whole file, not of this response. When total is 0 it stays
				// 0, which avoids a division by zero.
				int percent = total > 0 ? (int) (done * 100 / total) : 0;
				// Reporting only on a change of whole percent caps saveTask calls and handler
				// messages at about 101 per file.
				if (percent != lastPercent) {
					lastPercent = percent;
					// A task means the DownloadPool flow. Otherwise it is the DownloadInfo flow,
					// where info and handler must both be non-null.
					if (task != null) {
						task.setDownloadedBytes(done);
						pool.saveTask(task);
					} else {
						info.progress = percent;
						info.size = total;
						// 静默下载（type 2）不显示进度
						if (info.type != 2) {
							handler.sendMessage(handler.obtainMessage(4, percent, 0));
						}
					}
				}
			}
			in.close();
			// Returns 1 as soon as the stream ends. Neither the byte count nor the digest is
			// checked here.
			return 1;
		} catch (IOException e) {
			e.printStackTrace();
			// After an I/O failure the cases are checked in order: a missing card gives 2, a
			// parent with no free space at all gives 3, and anything else gives 0. The bytes
			// written so far stay in the file for the next resume.
			if (!DownloadUtils.isExternalStorageAvailable()) {
				return 2;
			}
			return file.getParentFile().getUsableSpace() == 0 ? 3 : 0;
		} finally {
			try {
				// The file and the connection are released in every outcome, the early returns
				// included.
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * 发送以 DES 加密的 UuidInfo，应答为 DES 加密的 gzip JSON；比已安装版本新时保存并返回 0
	 */
	public int checkUpdate() {
		HttpURLConnection conn = null;
		try {
			// The request is a UuidInfo with its fields reset, whose two halves come from a UUID
			// derived from the device's ANDROID_ID.
			UuidInfo uuid = new UuidInfo();
			uuid.resetVersion();
			uuid.resetCode();
			uuid.resetType();
			uuid.resetFlags();
			uuid.resetMcd();
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// nameUUIDFromBytes yields the same UUID for the same id on every call, so the server
			// sees a stable device key. String.valueOf turns a null id into the text "null"
			// instead of throwing.
			UUID deviceUuid = UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes("UTF-8"));
			uuid.setMsb(deviceUuid.getMostSignificantBits());
			uuid.setLsb(deviceUuid.getLeastSignificantBits());
			byte[] request = DesCipher.encrypt(uuid.toString().getBytes("UTF-8"), UPDATE_KEY);

			conn = (HttpURLConnection) new URL(UPDATE_URL).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream os = conn.getOutputStream();
			os.write(request);
			os.close();
			// A non-200 status gives 2, the same result as an exception.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return 2;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			in.close();
			// The reply is undone in reverse order: DES decrypt first, then gunzip, then parse as
			// UTF-8 JSON.
			byte[] plain = GzipUtil.gunzip(DesUtil.decrypt(body.toByteArray(), UPDATE_KEY));
			JSONObject json = new JSONObject(new String(plain, "UTF-8"));
			// A result field other than 0 means there is no update, which gives 1.
			if (json.getInt("result") != 0) {
				return 1;
			}
			UpdateInfo info = new UpdateInfo();
			// versionCode, policy, url and md5 are required, and a missing one throws, which gives
			// 2. title and content may be absent and then become null.
			info.versionCode = json.getInt("versionCode");
			info.policy = json.getInt("policy");
			info.url = json.getString("url");
			info.md5 = json.getString("md5");
			info.title = json.optString("title", null);
			info.content = json.optString("content", null);
			// Only a strictly newer version is saved. With 12 installed, a reply of 12 gives 1,
			// while 13 is saved and gives 0.
			if (info.versionCode <= DownloadUtils.getPackageInfo(context, context.getPackageName()).versionCode) {
				return 1;
			}
			// Needs the UpdateSelfService constructor, which is the only one that sets
			// updateService.
			updateService.saveNewVersionInfo(info);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 2;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
