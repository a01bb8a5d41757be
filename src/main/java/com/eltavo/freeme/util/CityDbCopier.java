/*
 * Copies the bundled raw city database into the app's databases directory once, returning early
 * when city.db already exists. The method is synchronized on the class, so two concurrent callers
 * cannot both write the file.
 */
package com.eltavo.freeme.util;

import android.content.Context;
import android.os.Environment;

import com.eltavo.freeme.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * City DataBase Manager.
 */
public final class CityDbCopier {
    public static final String dataDirectory = Environment.getDataDirectory().getPath();
    public static final String databaseDir = dataDirectory + dataDirectory + "/com.eltavo.freeme/databases/";

    public static synchronized void copyCityDatabase(Context context) {
        String cityDb = databaseDir + "city.db";
        File cityDbFile = new File(cityDb);
        if (cityDbFile.exists()) {
            return;
        } else {
            File dir = new File(databaseDir);
            if (!dir.exists()) {
                // mkdir creates only the last level of the path, so the parent directories must
                // already exist.
                dir.mkdir();
            }
        }
        InputStream ins = context.getResources().openRawResource(R.raw.city);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(cityDb);
            byte[] buffer = new byte[2048];
            int bytesRead;
            // Copies in 2 KB chunks until read stops returning bytes; for example, a 5000-byte
            // resource takes reads of 2048, 2048 and 904 bytes.
            while ((bytesRead = ins.read(buffer)) > 0) {
                fos.write(buffer, 0, bytesRead);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                // ignore
            }
            try {
                ins.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
