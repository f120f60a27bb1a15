/*
 * Logs an uncaught exception as an SDK event named after the exception's class, then passes it to
 * the handler that was in place before, so the host app's own crash handling still runs.
 */
package com.bradania.android.sdk.location;

import android.content.Context;

import com.bradania.android.sdk.utils.SdkUtils;

/**
 * Process-wide handler for uncaught exceptions: logs the crash as an SDK event, then hands it on
 * to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // a handler set again by a later start keeps the first one's predecessor
        this.previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Throwable is caught so that a failure while logging never stops the crash from reaching
        // the previous handler.
        try {
            SdkUtils.logEvent(context, "SDK_crash_" + e.getClass().getSimpleName());
        } catch (Throwable ignored) {
        }
        // With no previous handler, the exception ends here.
        if (previous != null) {
            previous.uncaughtException(t, e);
        }
    }
}
