/*
 * Wraps one shared Google Analytics tracker for sending events, and reads the device advertising
 * ID under country, config and ad-tracking checks. Events are dropped silently until initTracker
 * has created the tracker.
 */
package com.bradania.android.sdk.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bradania.android.sdk.R;
import com.bradania.android.sdk.location.EuCountryChecker;
import com.bradania.android.sdk.location.ProbeManager;
import com.bradania.android.sdk.config.Config;

public class Analytics {
    private static Tracker tracker;

    public static void sendEvent(String category, String action) {
        if (tracker == null) {
            return;
        }
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category).setAction(action).build());
    }

    /**
     * Returns null when the EU check matches, when the config is missing or turns off sending the
     * ID, when the lookup fails, or when the user has limited ad tracking; any other exception
     * also gives null.
     */
    public static String getAdvertisingId(Context context) {

        try {
            if (EuCountryChecker.isEuCountry(context)) {
                return null;
            }
            Config conf = ProbeManager.loadConfig(context, null);
            if (conf != null && conf.getSendAdID()) {
                AdvertisingIdClient.Info info = null;
                try { info = AdvertisingIdClient.getAdvertisingIdInfo(context); } catch(Exception ignore) {}
                String id = null;
                if (info != null && !info.isLimitAdTrackingEnabled()) {
                    id = info.getId();
                }
                return id;
            } else {
                return null;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Synchronized so that first calls made at the same time create only one tracker; later calls
     * keep the existing one.
     */
    public static synchronized void initTracker(Context context) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        if (tracker == null) {
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
    }
}
