/*
 * Reads and writes app rows in the content provider at ProviderContract.BUTTON_WAY_URI, turning
 * cursor rows into AppInfo objects and server JSON into ContentValues. saveApps updates each row
 * by id, inserts it when no row changed, then starts a LogoLoadTask that downloads the logo and
 * writes it into that row's logo column. getAppList, getAppById and getRandomAppId only read, and
 * saveButtonWayVersion writes an int to the NewsAppUtils shared preferences. The four provider
 * methods catch and print exceptions instead of throwing.
 */
package com.eltavo.freeme.appinfo;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.eltavo.freeme.common.ProviderContract;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppDao {

	/**
	 * Returns the rows with status 1, or null when none match; the finally block closes the cursor
	 * even on that early return. If reading fails partway, the exception is printed and the rows
	 * read so far are returned.
	 */
	public static ArrayList<AppInfo> getAppList(Context context){
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
		Cursor cur = null;
		try{
			String where = "status == 1";
			cur = context.getContentResolver().query(
					ProviderContract.BUTTON_WAY_URI, 
					ProviderContract.APP_DETAIL_COLUMNS, 
					where, 
					null, 
					null);
			if(cur.moveToFirst()){
				AppInfo app = null;
				do{
					app = new AppInfo();
					// Indexes 0 to 12 follow the column order of APP_DETAIL_COLUMNS, so a change
					// to that projection needs the same change here. Null text columns become
					// empty strings, while the logo blob can stay null.
					app.setId(cur.getInt(0));
					String value = cur.getString(1);
					if(value == null){
						value = "";
					}
					app.setName(value);
					value = cur.getString(2);
					if(value == null){
						value = "";
					}
					app.setNameLowCase(value);
					value = cur.getString(3);
					if(value == null){
						value = "";
					}
					app.setPackageName(value);
					app.setStatus(cur.getInt(4));
					app.setIsBrowser(cur.getInt(5));
					app.setType(cur.getInt(6));
					app.setVersionCode(cur.getInt(7));
					value = cur.getString(8);
					if(value == null){
						value = "";
					}
					app.setLogoUrl(value);
					app.setLogo(cur.getBlob(9));
					value = cur.getString(10);
					if(value == null){
						value = "";
					}
					app.setLinkUrl(value);
					value = cur.getString(11);
					if(value == null){
						value = "";
					}
					app.setDescription(value);
					app.setRatio(cur.getInt(12));
					apps.add(app);
				}while(cur.moveToNext());
			}else{
				// 没有数据时返回null
				return null;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(cur != null && !cur.isClosed()){
				cur.close();
			}
		}
		return apps;
	}
	
	/**
	 * Looks up one row by appending appId to the URI; returns null when no row exists or the query
	 * fails.
	 */
	public static AppInfo getAppById(Context context, int appId){
		AppInfo app = null;
		Cursor cur = null;
		try{
			Uri uri = ContentUris.withAppendedId(ProviderContract.BUTTON_WAY_URI, appId);
			cur = context.getContentResolver().query(
					uri, 
					ProviderContract.APP_DETAIL_COLUMNS, 
					null, 
					null, 
					null);
			if(cur.moveToFirst()){
				app = new AppInfo();
				app.setId(cur.getInt(0));
				String value = cur.getString(1);
				if(value == null){
					value = "";
				}
				app.setName(value);
				value = cur.getString(2);
				if(value == null){
					value = "";
				}
				app.setNameLowCase(value);
				value = cur.getString(3);
				if(value == null){
					value = "";
				}
				app.setPackageName(value);
				app.setStatus(cur.getInt(4));
				app.setIsBrowser(cur.getInt(5));
				app.setType(cur.getInt(6));
				app.setVersionCode(cur.getInt(7));
				value = cur.getString(8);
				if(value == null){
					value = "";
				}
				app.setLogoUrl(value);
				app.setLogo(cur.getBlob(9));
				value = cur.getString(10);
				if(value == null){
					value = "";
				}
				app.setLinkUrl(value);
				value = cur.getString(11);
				if(value == null){
					value = "";
				}
				app.setDescription(value);
				app.setRatio(cur.getInt(12));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(cur != null && !cur.isClosed()){
				cur.close();
			}
		}
		return app;
	}
	
	/**
	 * Saves every object in apps with the same ratio. A missing or mistyped key makes org.json
	 * throw, which ends the loop: earlier objects stay saved and later ones are skipped.
	 */
	public static void saveApps(Context context, int ratio, JSONArray apps){
		if(apps == null){
			return;
		}
		try{
			int size = apps.length();
			// One ContentValues is reused, but every key is put again on each pass, so no value
			// carries over from the previous object.
			ContentValues values = new ContentValues();
			for(int i=0; i<size; i++){
				JSONObject object = apps.getJSONObject(i);
				int appId = object.getInt("id");
				String appName = object.getString("name");
				String appPkgName = object.getString("pkgname");
				int status = object.getInt("status");
				int isBrower = object.getInt("isbrower");
				int appType = object.getInt("type");
				int versionCode = object.getInt("versioncode");
				String appLogoUrl = object.getString("logourl");
				String appLinkUrl = object.getString("linkurl");
				String description = object.getString("description");
				values.put("_id", appId);
				values.put("name", appName);
				values.put("pkgname", appPkgName);
				values.put("status", status);
				// The JSON key isbrower is stored in the column isbrowser.
				values.put("isbrowser", isBrower);
				values.put("type", appType);
				values.put("versioncode", versionCode);
				values.put("logourl", appLogoUrl);
				values.put("linkurl", appLinkUrl);
				values.put("description", description);
				values.put("ratio", ratio);
				Uri uri = ContentUris.withAppendedId(ProviderContract.BUTTON_WAY_URI, appId);
				// Update first; a count of 0 means no row has this id yet, so the same values, _id
				// included, are inserted instead.
				int num = context.getContentResolver().update(
						uri, 
						values, 
						null, 
						null);
				if(num <= 0){
					context.getContentResolver().insert(ProviderContract.BUTTON_WAY_URI, 
							values);
				}
				// Only a non-empty logo URL starts a download. LogoLoadTask is an inner class and
				// needs an AppDao instance; its arguments must stay in the order id, URL, context.
				if(appLogoUrl != null && !appLogoUrl.isEmpty()){
					new AppDao().new LogoLoadTask().execute(appId, appLogoUrl, context);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the first column of a randomly chosen row, or 0 when the table is empty or the query
	 * fails. nextInt(size) yields 0 to size-1, so with 5 rows idx is one of 0 to 4.
	 */
	public static int getRandomAppId(Context context){
		int appId = 0;
		Cursor cur = null;
		try{
			cur  = context.getContentResolver().query(
					ProviderContract.BUTTON_WAY_URI, 
					null, 
					null, 
					null, 
					null);
			int size = cur.getCount();
			if(size > 0){
				int idx = new Random().nextInt(size);
				cur.moveToPosition(idx);
				appId = cur.getInt(0);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(cur != null && !cur.isClosed()){
				cur.close();
			}
		}
		return appId;
	}
	
	public static void saveButtonWayVersion(Context context, int version){
		SharedPreferences.Editor editor = context.getSharedPreferences("NewsAppUtils", 
				Context.MODE_PRIVATE).edit();
		editor.putInt("buttonwayversion", version);
		// commit writes the preference synchronously on the calling thread.
		editor.commit();
	}
	
	/**
	 * Downloads one logo on a background thread and stores it as PNG bytes in the logo column of
	 * the row with the given id.
	 */
	final class LogoLoadTask extends AsyncTask<Object, Void, Bitmap>{

		@Override
		protected Bitmap doInBackground(Object... params) {
			int appId = (Integer)params[0];
			String appLogoUrl = (String)params[1];
			Context context = (Context)params[2];
			try{
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				URL url = new URL(appLogoUrl);
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream is = connection.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				// PNG is lossless, so the quality value 90 does not change the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
				ContentValues values = new ContentValues();
				values.put("logo", os.toByteArray());
				Uri uri = ContentUris.withAppendedId(
						ProviderContract.BUTTON_WAY_URI, appId);
				context.getContentResolver().update(uri, values, null, null);
			}catch(Exception ex){
				
			}
			// Any failure is dropped without a trace, and the result is always null; no step
			// follows on the UI thread.
			return null;
		}
	}
}
