package app.ui;

import android.content.Context;
import android.os.Bundle;

import app.logging.AppLogger;

/**
 * Records the app's analytics events: a name and its parameters as key, value pairs.
 */
public class AnalyticsTracker {

    private static AnalyticsTracker instance;

    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null)
            instance = new AnalyticsTracker();
        return instance;
    }

    public void logEvent(String event, String... keyValues) {
        Bundle params = new Bundle();
        for (int i = 0; i + 1 < keyValues.length; i += 2)
            params.putString(keyValues[i], keyValues[i + 1]);
        AppLogger.info("event " + event + " " + params);
    }
}
