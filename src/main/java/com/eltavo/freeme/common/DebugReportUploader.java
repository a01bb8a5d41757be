/*
 * Uploads debug report files over HTTP, one multipart/form-data POST per file, and reports which
 * uploads the server accepted. For each file, uploadFiles opens a new connection and writes every
 * text pair as a form field. It then writes the file as a part named "reportfile", followed by the
 * closing delimiter, and reads the reply. One random boundary serves every request of a call.
 */
package com.eltavo.freeme.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.eltavo.freeme.Download.DownloadUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ParserError")
public final class DebugReportUploader {
	
	/**
	 * Returns null for a null or empty array. Otherwise it returns the indices of files whose
	 * reply held "result" 0, each followed by a comma: "0,2," when files 0 and 2 were accepted, or
	 * "" when none were. textPairs must be non-null, because it is walked again for every file.
	 */
	public static String uploadFiles(final Context context, final Map<String, String> textPairs, final File[] files){
	    Log.i("UpLoadFilesUtil","-----> 上传bug信息");
        if (files == null || files.length == 0) return null;
        String resultMsg = "";
        // The same value goes into the Content-Type header and into every delimiter in the body,
        // so the server can find where each part starts and ends.
        final String BOUNDARY = UUID.randomUUID().toString();  //边界标识   随机生成
        final String PREFIX = "--";
        final String LINE_END = "\r\n";
        final String CONTENT_TYPE = "multipart/form-data";   //内容类型
        String requestUrl = "http://203.0.113.10:7890/debug_report";
        
        HttpURLConnection conn = null;
        for(int i=0; i < files.length; i++) {
        	try {
        		URL url = new URL(requestUrl);
        		conn = (HttpURLConnection) url.openConnection();
        		conn.setDoInput(true);
        		conn.setDoOutput(true);
        		conn.setUseCaches(false);
        		conn.setConnectTimeout(10 * 1000);
        		conn.setReadTimeout(10 * 1000);//  设置超时时间
        		conn.setRequestMethod("POST");
        		conn.setRequestProperty("Charset", "UTF-8");
        		conn.setRequestProperty("Connection", "keep-alive"); 
        		conn.setRequestProperty("Content-Type", CONTENT_TYPE +";boundary=" + BOUNDARY);
        		conn.setRequestProperty("Accept","Accept: image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
        		StringBuilder sb = new StringBuilder();
        		// Every text pair becomes its own part: the delimiter line, a Content-Disposition
        		// line naming the field, a blank line, then the value and CRLF. All of them go out
        		// before the file part.
        		for (Map.Entry<String, String> entry : textPairs.entrySet())
        		{
        			/**
        			 * 添加表单数据
        			 */
        			sb.append(PREFIX);
        			sb.append(BOUNDARY);
        			sb.append(LINE_END);
        			sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END +  LINE_END);
        			sb.append(entry.getValue());
        			sb.append(LINE_END);
        		}
        		DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
        		outStream.write(sb.toString().getBytes());
        		/**
        		 * 如果没有wifi，且文件大于1M，放弃上传
        		 */
        		if (files[i].length() > 1024 * 1024 && !DownloadUtils.isWifiConnected(context)) {
        			// Reached for a file over 1 MiB (1,048,576 bytes) when there is no Wi-Fi,
        			// after the text fields have already been written. The finally block still
        			// runs and disconnects before the next file.
        			continue;
        		}
        		/**
        		 * 上传文件 文件格式如下：
        		 * --boundary
        		 * Content-Disposition: form-data; name="reportfile"; filename="Sky.gif"
        		 * Content-Type: application/octet-stream; charset=UTF-8
        		 */
        		StringBuffer sb1 = new StringBuffer();
        		sb1.append(PREFIX);
        		sb1.append(BOUNDARY);
        		sb1.append(LINE_END);
        		sb1.append("Content-Disposition: form-data; name=\"reportfile\"; filename=\"" +files[i].getName()+"\"" + LINE_END);
        		sb1.append("Content-Type: application/octet-stream; charset=UTF-8" + LINE_END);
        		sb1.append(LINE_END);
        		outStream.write(sb1.toString().getBytes());
        		InputStream is = new FileInputStream(files[i]);
        		byte[] buffer = new byte[1024];
        		int len = 0;
        		try {
        			// Copies the file in 1024-byte chunks, and the inner finally closes the file
        			// stream even when a read or write throws.
        			while ((len = is.read(buffer)) != -1)
        			{
        				outStream.write(buffer, 0, len);
        			}
        		} finally {
        			is.close();
        		}
        		// This CRLF ends the file part, and the closing delimiter "--boundary--" must
        		// follow it to complete the body.
        		outStream.writeBytes(LINE_END);
        		/**
        		 * 请求结束标志 *
        		 */
        		byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();  
        		outStream.write(end_data);
        		outStream.flush();
        		/**
        		 * 读取响应
        		 */
        		int responseCode = conn.getResponseCode();
        		Log.i("UpLoadFilesUtil","响应码 ："+responseCode);
        		// Any status other than 200 leaves the file out of the result, and its body is not
        		// read.
        		if (responseCode == HttpURLConnection.HTTP_OK)
        		{
        			InputStream iis = conn.getInputStream();
        			InputStreamReader isr = new InputStreamReader(iis, "UTF-8");  
        			BufferedReader br = new BufferedReader(isr);  
        			// Only the first line is parsed, so the reply must be single-line JSON
        			// carrying an integer "result". Anything else, an empty reply too, leaves this
        			// file out of the result.
        			String line = br.readLine();  
        			iis.close();
        			outStream.close();
			
        			try {
        				JSONObject object = new JSONObject(line == null ? "" : line);
        				int code = object.getInt("result");
        				if(code == 0) {
        					resultMsg = resultMsg + i + ",";
        				}
        			} catch (JSONException e) {
        				e.printStackTrace();
        			}
        		}
        	} catch (IOException e) {
        		// An IOException, such as a timeout or a refused connection, is logged here, and
        		// the loop goes on to the next file.
        		Log.w("UpLoadFilesUtil","---上传日志出错");
        		e.printStackTrace();
        	} finally {
        		/**
        		 * 释放资源
        		 */
        		conn.disconnect();
        	}
        }
        return resultMsg;
	}
}
