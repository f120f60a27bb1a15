// Stand-in for the Facebook SDK's FacebookSdk: the application context and the Graph address (setting facebook.graph.url).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static String getApplicationId() {
        // Returns the package name, or empty before sdkInitialize, whereas the SDK returns the
        // manifest's app ID.
        return applicationContext == null ? "" : applicationContext.getPackageName();
    }

    /** Where Graph requests go: the Graph stand-in (standin.GraphServer) on this machine. */
    public static String getGraphUrl() {
        return System.getProperty("facebook.graph.url", "http://127.0.0.1:8094");
    }
}
