/*
 * Keeps a local table of nearby items in step with a JSON list and reads it back as NearbyInfo
 * objects, using the content provider at the search URI. syncNearby upserts each row with its logo
 * cleared, then starts one LogoDownloadTask per non-empty logo URL. That task fetches the image,
 * writes it as PNG into the same row and broadcasts a refresh action, so readers can call
 * getNearbyItems again. A shared preference holds the list's version number.
 */
package com.eltavo.freeme.nearby;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.eltavo.freeme.common.ProviderContract;

/**
 * getNearbyItems reads columns by position (0 id, 1 name, 2 status, 3 logo URL, 4 logo blob, 5
 * radar element), so RADAR_COLUMNS must keep that order. Null strings become empty, but a null
 * blob leaves the logo null. Any error, a null cursor included, returns the rows read so far.
 */
public final class NearbyDao{public static ArrayList<NearbyInfo> getNearbyItems(Context context){ArrayList<NearbyInfo> nearbyItems = new ArrayList<>();Cursor cursor = null;try{cursor = context.getContentResolver().query(ProviderContract.SEARCH_URI, ProviderContract.RADAR_COLUMNS, null, null, null);if(cursor.moveToFirst()){NearbyInfo nearby;do{nearby = new NearbyInfo();nearby.setId(cursor.getInt(0));String name = cursor.getString(1);if(name == null){name = "";}nearby.setName(name);nearby.setStatus(cursor.getInt(2));String logoUrl = cursor.getString(3);if(logoUrl == null){logoUrl = "";}nearby.setLogoUrl(logoUrl);String radarElement = cursor.getString(5);if(radarElement == null){radarElement = "";}nearby.setRadarElement(radarElement);byte[] logo = cursor.getBlob(4);if(logo != null){nearby.setLogo(logo);}nearbyItems.add(nearby);}while(cursor.moveToNext());}return nearbyItems;}catch(Exception e){e.printStackTrace();if(cursor != null && !cursor.isClosed()){cursor.close();}return nearbyItems;}finally{if(cursor != null && !cursor.isClosed()){cursor.close();}}}

/* Downloads a logo, stores it as PNG in the nearby row and broadcasts a refresh */
public final class LogoDownloadTask extends AsyncTask{
	@Override
	protected final Object doInBackground(Object... objects){
		return downloadLogo(objects);
	}

	private Bitmap downloadLogo(Object... objects){
		Bitmap bitmap = null;

		// Arguments must come in this order and with these types, as syncNearby passes them; a
		// wrong type throws outside the try.
		int nearbyId = (Integer)objects[0];
		String logoUrl = (String)objects[1];
		Context context = (Context)objects[2];

		try
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			HttpURLConnection conn = (HttpURLConnection)new URL(logoUrl).openConnection();
			conn.setDoInput(true);
			conn.connect();

			InputStream inputStream = conn.getInputStream();

			// If the connection fails, or decodeStream returns null so that compress throws, the
			// empty catch takes it: the row's logo stays empty and no broadcast is sent.
			Bitmap logo = BitmapFactory.decodeStream(inputStream);
			logo.compress(Bitmap.CompressFormat.PNG, 90, stream);

			ContentValues values = new ContentValues();
			byte[] logoBytes = stream.toByteArray();
			values.put("logo", logoBytes);
			context.getContentResolver().update(ContentUris.withAppendedId(ProviderContract.SEARCH_URI, nearbyId), values, null, null);

			Intent intent = new Intent();
			intent.setAction("com.eltavo.freeme.nearby.NEARBY_ACTION_FRESH");
			context.sendBroadcast(intent);
		}catch(Exception e){}

		return bitmap;
	}
}

public static void syncNearby(Context context, JSONArray nearbyList){
	// The try wraps the whole loop, so one malformed entry stops every entry after it, while
	// earlier rows stay written.
	try{
		if(nearbyList != null){
			int length = nearbyList.length();
			int i = 0;
			ContentValues listValues = new ContentValues();
			for(int j = length;i < j;i++){
				JSONObject nearbyObject = nearbyList.getJSONObject(i);
				int id = nearbyObject.getInt("id");
				String name = nearbyObject.getString("name");
				int status = nearbyObject.getInt("status");
				String logoUrl = nearbyObject.getString("logourl");

				StringBuilder stringBuilder = new StringBuilder();
				listValues.put("_id", id);
				listValues.put("name", name);
				listValues.put("status", status);
				listValues.put("logourl", logoUrl);
				// radarelement holds a JSON array as a string, and only names of elements with
				// status 1 are joined; for example, names a, b, c with statuses 1, 0, 1 give "a,c"
				// once the trailing comma is dropped.
				JSONArray elementArray = new JSONArray(nearbyObject.getString("radarelement"));
				for(int k = 0; k < elementArray.length(); k++){
					if(elementArray.getJSONObject(k).getInt("status")==1){
						stringBuilder.append(elementArray.getJSONObject(k).getString("name")+",");
					}
				}
				int builderLength = stringBuilder.length();
				if(builderLength > 0){
					stringBuilder.deleteCharAt(builderLength-1);
				}
				listValues.put("radarelement", stringBuilder.toString());
				// Clears any stored logo; it stays empty until this row's download succeeds.
				listValues.put("logo", new byte[0]);
				// Update by id, and insert when no row matched; reusing listValues is safe because
				// every key is rewritten each pass.
				if(context.getContentResolver().update(ContentUris.withAppendedId(ProviderContract.SEARCH_URI, id), listValues, null, null) <= 0){
					context.getContentResolver().insert(ProviderContract.SEARCH_URI, listValues);
				}
				if(!(logoUrl == null || logoUrl.isEmpty())){
					// LogoDownloadTask is an inner class, so it needs a NearbyDao instance.
					new NearbyDao().new LogoDownloadTask().execute(id, logoUrl, context);
				}
			}
		}
	}catch(Exception e){
		e.printStackTrace();
	}
}
public static void clearNearby(Context context){
	try{
		context.getContentResolver().delete(ProviderContract.SEARCH_URI, null, null);
	}catch(Exception e){
		e.printStackTrace();
	}
}
public static void setNearbySearchVersion(Context context, int version){
	SharedPreferences.Editor edit = context.getSharedPreferences("NewsAppUtils", Context.MODE_PRIVATE).edit();
	edit.putInt("nearbysearchversion", version);
	edit.commit();
}

public static int getNearbySearchVersion(Context context){
	// Yields 0 until a version has been stored.
	return context.getSharedPreferences("NewsAppUtils", Context.MODE_PRIVATE).getInt("nearbysearchversion", 0);
}

}
