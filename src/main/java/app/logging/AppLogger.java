package app.logging;

import android.util.Log;

/**
 * The app's log.
 */
public class AppLogger {

    private static final String TAG = "NorviRex";

    public static void log(Object message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void debug(Object message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void info(Object message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logTagged(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logFormat(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void logError(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }
}
