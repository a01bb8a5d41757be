/*
 * Performs HTTP GET requests and returns the body as text: one helper decodes any page as UTF-8,
 * the other builds a signed weather query and decodes it as GBK. The weather fetch calls
 * getServerTime on its open connection before reading the body and stores that value through
 * NewsAppUtils.setServerTime, so the stored server time is updated even when the later body read
 * fails. Caught errors are printed and turned into a result value, null or "failed".
 */
package com.eltavo.freeme.common;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

/**
 * Static helpers for plain HTTP GET requests.
 */
public final class HttpUtil {
    private HttpUtil() {
    }

    /**
     * 获取网页内容
     */
    public static String downloadText(final String url) {
        // Kept per call, so a failure returns null rather than a page another thread fetched.
        String lastContent = null;
    	// Returns null for a null url and for any exception thrown before decoding finishes;
    	// otherwise the whole body as text.
    	try {
                if (url == null)
                    return lastContent;

                // Spaces are removed, not encoded, so a query value such as "New York" is sent as
                // "NewYork".
                URL requestUrl = new URL(url.replaceAll(" ", ""));
                URLConnection conn = requestUrl
                        .openConnection();
                // Connecting may take up to 5 s and each read up to 10 s; a timeout is an
                // IOException and yields null.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);

                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                ByteArrayBuffer baf = new ByteArrayBuffer(1024);

                int current = 0;
                // Reads one byte at a time into a buffer that starts at 1024 bytes and grows, so
                // the decode below sees the complete body.
                while ((current = bis.read()) != -1) {
                     baf.append((byte) current);
                }
                lastContent = EncodingUtils.getString(baf.toByteArray(), "UTF-8");
                // A body of exactly "zero", compared case-sensitively, is returned as null, like a
                // failure.
                if(lastContent != null && lastContent.equals("zero")){
                        lastContent = null;
                }
                baf.clear();
                bis.close();
                is.close();
        } catch (MalformedURLException e1) {
                e1.printStackTrace();
        } catch (IOException e) {
                e.printStackTrace();
        }catch (Exception e) {
                e.printStackTrace();
        }
        return lastContent;
    }


    // The passed connection variable is reused for the request and disconnected afterwards
    public static String fetchWeather(Context context,int cityId,HttpURLConnection conn){
        // The signature input is the decimal city id followed directly by the key, e.g. city 101
        // gives "101" + key; the result of SignUtil.sign is sent as signmsg.
        String key = "YOUR_SIGN_KEY";
        String signmsg = cityId+key;
        signmsg = SignUtil.sign(signmsg);
        String url = "http://vip.778899.cn/weather/GetWeatherdaily?city=" + cityId + "&signmsg=" + signmsg + "&format=json";
        URL requestUrl = null;
        try{
            requestUrl = new URL(url);
        }catch(Exception e){
        	e.printStackTrace();
        }
        BufferedInputStream bis = null;
        try {
            conn = (HttpURLConnection) requestUrl
                    .openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Reading the headers opens the response, and the server time is saved before the body
            // is read.
            long servertime = getServerTime(conn);
            NewsAppUtils.setServerTime(context,servertime);
            
            bis = new BufferedInputStream(conn.getInputStream());
            ByteArrayBuffer baf = new ByteArrayBuffer(100);
           
            int current = 0;
            while ((current = bis.read()) != -1) {
                 baf.append((byte) current);
            }
            String result = EncodingUtils.getString(baf.toByteArray(), "GBK");
            bis.close();
            baf.clear();
            return result;
      } catch (IOException e) {
             e.printStackTrace();
      } finally{
        if(conn != null) conn.disconnect();
      }
        // Reached only after an IOException, so callers must test for this literal string rather
        // than null.
        return "failed";
    }

    /**
     * 从网页获取的请求头中读取服务器的系统时间
     */
    public static long getServerTime(HttpURLConnection connection) {
        // Falls back to the device clock when there are no headers or no Date entry; an empty Date
        // list leaves 0. Otherwise only the first Date value is used, parsed by Date.parse into
        // milliseconds since the epoch.
        Map<String, List<String>> headers = connection.getHeaderFields();
        long time = 0;
        if(headers != null){
            List<String> dateHeaders = headers.get("Date");
            if(dateHeaders == null){
                android.util.Log.w("HttpUtil", "Key 'Server' is not found! ====================");
                time = System.currentTimeMillis();
                return time;
            }
            Iterator<String> serverTimeHeaders = dateHeaders.iterator();
            while(serverTimeHeaders.hasNext()) {
                String value = serverTimeHeaders.next();
                Log.e("HttpUtil","百度时间:" + value);
                time = Date.parse(value);
                break;
            }
        } else {
            android.util.Log.w("HttpUtil","---未获取服务器时间，返回系统时间");
            time = System.currentTimeMillis();
        }
        return time;
    }
}
