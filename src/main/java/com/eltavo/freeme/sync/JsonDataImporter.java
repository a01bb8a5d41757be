/*
 * Copies app records from a JSON array into the content provider. The id, name, namelowcase and
 * pkgname of each object go into ContentValues under the first four APP_COLUMNS names. They are
 * then written to SOURCE_URI by id, as an update or an insert.
 */
package com.eltavo.freeme.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.eltavo.freeme.common.ProviderContract;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonDataImporter {
  public static void importJson(final Context context, final JSONArray sourceArray) {
    if (sourceArray != null) {
      try {
        final int sourceArrayLength = sourceArray.length();
        // One ContentValues object is reused for every object, and each pass overwrites all four
        // keys, so no value carries over from the previous object.
        final ContentValues values = new ContentValues();
        for (int sourceIndex = 0; sourceIndex < sourceArrayLength; sourceIndex++) {
          JSONObject sourceObject = sourceArray.getJSONObject(sourceIndex);
          // getInt and getString throw when a key is missing, which stops the loop at that object;
          // rows written earlier stay written.
          int id = sourceObject.getInt("id");
          String name = sourceObject.getString("name");
          String nameLowCase = sourceObject.getString("namelowcase");
          String pkgname = sourceObject.getString("pkgname");
          values.put(ProviderContract.APP_COLUMNS[0], id);
          values.put(ProviderContract.APP_COLUMNS[1], name);
          values.put(ProviderContract.APP_COLUMNS[2], nameLowCase);
          values.put(ProviderContract.APP_COLUMNS[3], pkgname);
          // update the row with this id; insert it when no row was updated
          int rowsUpdated =
              context.getContentResolver().update(
                  ContentUris.withAppendedId(ProviderContract.SOURCE_URI, id), values, null, null);
          // The insert reuses values with _id set, so a new row keeps the id from the JSON.
          if (rowsUpdated <= 0)
            context.getContentResolver().insert(ProviderContract.SOURCE_URI, values);
        }
      } catch (final Exception e) {
        e.printStackTrace();
      }
    }
  }
}
