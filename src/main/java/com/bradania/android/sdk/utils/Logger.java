/*
 * Process-wide logging helpers: a log file under the app's external files directory that is named
 * on first use, a setter that stores the SDK user ID in PreferenceStore under "SDKUserID", and
 * conversion of a throwable's stack trace to text.
 */
package com.bradania.android.sdk.utils;

import android.content.Context;
import android.os.Build;

import com.bradania.android.sdk.location.PreferenceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Logger {

    private static File logFile;
    private static FileOutputStream logStream;
    private static StringBuilder pendingLog = new StringBuilder();

    public static LogCallback callback;

    public interface LogCallback {}

    public static void initLogFile(Context context) {
        // The name is fixed on the first call and joins a fixed prefix, the device model and the
        // day-month-year date; later calls keep that name even on a new day.
        if (logFile == null) {
            logFile = new File(context.getExternalFilesDir(null), "LOG_SDK_4.2.118-demo-2_" + Build.MODEL +
                    "_" + new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()) + ".txt");
        }
    }

    public static void setUserId(String userId) {
        PreferenceStore.putString("SDKUserID", userId);
    }

    public static synchronized void logEvent(String level, String tag) {
        // Does nothing
    }

    public static String stackTraceToString(Throwable e) {
        StringWriter sw = new StringWriter(256);
        PrintWriter pw = new PrintWriter(sw, false);
        e.printStackTrace(pw);
        // Flushing moves any text the PrintWriter still holds into the StringWriter before it is
        // read.
        pw.flush();
        return sw.toString();
    }
}
