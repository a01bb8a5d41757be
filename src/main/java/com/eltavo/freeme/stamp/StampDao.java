/*
 * Mirrors a JSON list of stamp sources into the provider table at the source address URI and reads
 * back the entries whose status is 1. syncStamps upserts each entry by id, updating first and
 * inserting when no row matched. getActiveStamps maps each cursor row to a StampInfo.
 */
package com.eltavo.freeme.stamp;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.eltavo.freeme.common.ProviderContract;

/**
 * getActiveStamps reads columns by position, 0 to 6 in StampInfo field order, so SOURCE_COLUMNS
 * must keep that order. Callers must handle both null (no rows) and an empty list (an error before
 * any row, such as a null cursor). In syncStamps the try wraps the loop, so a malformed entry
 * stops every entry after it; reusing ContentValues is safe because all seven keys are rewritten.
 */
public final class StampDao{/* Returns null when no active stamp is stored, the list read so far on errors */public static ArrayList<StampInfo> getActiveStamps(Context context){ArrayList<StampInfo> stamps = new ArrayList<>();Cursor cursor = null;try{cursor = context.getContentResolver().query(ProviderContract.SOURCE_INF_ADDRESS_URI, ProviderContract.SOURCE_COLUMNS, "status == 1", null, null);if(cursor.moveToFirst()){StampInfo stamp;do{stamp = new StampInfo();stamp.setId(cursor.getInt(0));String name = cursor.getString(1);if(name == null){name = "";}stamp.setName(name);stamp.setSourceId(cursor.getInt(2));stamp.setCategoryId(cursor.getInt(3));stamp.setIsStamp(cursor.getInt(4));String infaddress = cursor.getString(5);if(infaddress == null){infaddress = "";}stamp.setInfAddress(infaddress);stamp.setStatus(cursor.getInt(6));stamps.add(stamp);}while(cursor.moveToNext());return stamps;}return null;}catch(Exception e){e.printStackTrace();if(cursor != null && !cursor.isClosed()){cursor.close();}return stamps;}finally{if(cursor != null && !cursor.isClosed()){cursor.close();}}}public static void syncStamps(Context context, JSONArray stampsArray){try{if(stampsArray != null){int length = stampsArray.length();int i = 0;ContentValues listValues = new ContentValues();for(int j = length;i < j;i++){JSONObject stampObject = stampsArray.getJSONObject(i);int id = stampObject.getInt("id");String name = stampObject.getString("name");int sourceId = stampObject.getInt("sourceid");int categoryId = stampObject.getInt("categoryid");int isStamp = stampObject.getInt("isstamp");String infAddress = stampObject.getString("infaddress");int status = stampObject.getInt("status");listValues.put("_id", Integer.valueOf(id));listValues.put("name", name);listValues.put("sourceid", Integer.valueOf(sourceId));listValues.put("categoryid", Integer.valueOf(categoryId));listValues.put("isstamp", Integer.valueOf(isStamp));listValues.put("infaddress", infAddress);listValues.put("status", Integer.valueOf(status));if(context.getContentResolver().update(ContentUris.withAppendedId(ProviderContract.SOURCE_INF_ADDRESS_URI, id), listValues, null, null) <= 0){context.getContentResolver().insert(ProviderContract.SOURCE_INF_ADDRESS_URI, listValues);}}}}catch(Exception e){e.printStackTrace();}}}
