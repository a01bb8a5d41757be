/*
 * Installs itself as the process-wide default uncaught-exception handler. On a crash it writes the
 * stack traces of the exception and its causes to a timestamped .log file under a fixed
 * external-storage directory, then passes the exception to the handler that was installed before
 * it. reportCrashes later lists those .log files, collects package and device details into a
 * parameter map and sends both through DebugReportUploader. It then deletes the files whose
 * indexes come back in the upload reply. init must run before a crash is handled, because
 * saveCrashLog reads the stored context.
 */
package com.eltavo.freeme.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.eltavo.freeme.model.ItemInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

/**
 * 崩溃处理：把异常堆栈保存到外部存储，并上报已保存的日志
 */
@SuppressLint("ParserError")
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * The instance is created eagerly, so the null check in getInstance fires only if this field
     * is cleared.
     */
    private static CrashHandler instance = new CrashHandler();
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Map<String, String> info = new HashMap<String, String>();
    /**
     * The time part uses hyphens instead of colons; this one formatter is reused for every log
     * file name.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
    // 崩溃日志目录，相对于扩展存储根目录
    private static final String CRASH_DIR = "/EltaVoFreeMe/crash";
    /**
     * The storage root is read once when the class loads.
     */
    public static final String externalDir = Environment.getExternalStorageDirectory().getPath();//获取扩展存储根目录

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(final Context context) {
        this.context = context;
        // The previous handler is saved before this one is installed, so crashes still reach it
        // afterwards.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        // The log is written before delegating, because the default handler normally ends the
        // process.
        if (ex != null) {
            saveCrashLog(ex, CRASH_DIR);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Uses the ItemInfo fields as plain slots: name holds the package name, type the version code,
     * md5 the manufacturer, path the model, and url the screen size as height x width. For
     * example, a portrait screen 1080 pixels wide gives 1920x1080.
     */
    private static ItemInfo collectDeviceInfo(final Context context) {
        final ItemInfo itemInfo = new ItemInfo();
        try {
            itemInfo.setName(context.getPackageName());
            final PackageInfo pi =
                    context.getPackageManager().getPackageInfo(context.getPackageName(),
                            PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                itemInfo.setType(pi.versionCode);
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version code is left unset and the other fields are
            // still filled.
            Log.e("CrashHandler", "an error occured when collect package info", e);
        }

        itemInfo.setMd5(Build.MANUFACTURER);
        itemInfo.setPath(Build.MODEL);

        // 屏幕分辨率：高x宽
        final DisplayMetrics dm = new DisplayMetrics();
        final WindowManager wm =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        itemInfo.setUrl(dm.heightPixels + "x" + dm.widthPixels);
        return itemInfo;
    }

    private String saveCrashLog(final Throwable ex, final String dirStr) {
        final StringBuffer sb = new StringBuffer();

        final Writer writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);

        // Each link of the cause chain is printed in turn, starting from the thrown exception.
        Throwable cause = ex;
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        sb.append(result);
        try {
            final long timestamp = System.currentTimeMillis();
            final String time = dateFormat.format(new Date());
            // The name joins the package, the formatted local time and the raw milliseconds, so
            // two crashes within the same second usually get separate files.
            final String fileName =
                    context.getPackageName() + "_crash-" + time + "-" + timestamp + ".log";
            final String state = Environment.getExternalStorageState();
            // 判断是否SD卡
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                String filePath = externalDir + dirStr;
                final File dirFile = new File(filePath);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                filePath = filePath + File.separator + fileName;
                final FileOutputStream fos = new FileOutputStream(filePath);
                try {
                    fos.write(EncodingUtils.getBytes(sb.toString(), "UTF-8"));
                } finally {
                    fos.close();
                }
            }
            return fileName;
        } catch (final Exception e) {
            Log.e("CrashHandler", "an error occured while writing file", e);
        }
        // Null is returned only when building or writing the file throws.
        return null;
    }

    /**
     * 上传未上传的异常日志，并删除已上报的文件
     */
    public static void reportCrashes(Context context) {
        final File[] needUploadFiles;
        final String needUploadFileDir = externalDir + CRASH_DIR;
        // File.list returns null when the directory is missing or cannot be read; that case
        // returns early below, along with the empty list.
        final String[] filesNameList = new File(needUploadFileDir).list(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String fileName) {
                return fileName.endsWith(".log");
            }
        });
        final ItemInfo itemInfo = collectDeviceInfo(context);
        if ((filesNameList == null) || (filesNameList.length <= 0)) {
            return;
        }
        needUploadFiles = new File[filesNameList.length];
        // Array positions match filesNameList, and a file that disappeared after listing leaves a
        // null slot at its index.
        for (int i = 0; i < filesNameList.length; i++) {
            final File crashFile = new File(needUploadFileDir, filesNameList[i]);
            if (crashFile.exists()) {
                needUploadFiles[i] = crashFile;
            }
        }
        // The ItemInfo getters return the slots filled in collectDeviceInfo, so MD carries the
        // model and BD carries the manufacturer.
        Map<String, String> params = new HashMap<String, String>();
        params.put("APP", itemInfo.getName());//PackageName
        params.put("VC", itemInfo.getType() + "");//mVersionCode
        params.put("MD", itemInfo.getPath());//Build.MODEL
        params.put("BD", itemInfo.getMd5());//Build.MANUFACTURER
        params.put("RES", itemInfo.getUrl());
        params.put("reportfile", itemInfo.getName());
        // deleteReported reads the uploader's reply as comma-separated indexes into
        // needUploadFiles. For example, "0,2" deletes the first and third files.
        final String reportedFiles = DebugReportUploader.uploadFiles(context, params, needUploadFiles);
        deleteReported(needUploadFiles, reportedFiles);
    }

    private static void deleteReported(final File[] needUploadFiles, final String reportedFiles) {
        // A null or empty reply deletes nothing.
        if ((reportedFiles == null) || reportedFiles.equals("")) {
            return;
        }
        final String filesIndex[] = reportedFiles.split(",");
        for (final String element : filesIndex) {
            int index = Integer.parseInt(element);
            // Indexes past the end are skipped; a non-numeric entry makes parseInt throw, and this
            // method does not catch it.
            if (index <= (needUploadFiles.length - 1)) {
                needUploadFiles[index].delete();
                Log.e("CrashHandler", "----> 已删除文件" + needUploadFiles[index].getName());
            }
        }
    }
}
