/*
 * Process-wide reader of two switches kept in a private preferences file, with a default for each
 * key that was never written.
 */
package com.bradania.android.sdk.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's feature switches, kept in the app's preferences: passive measurements on by default,
 * no start condition by default.
 */
public class FeatureSettings {

    private static FeatureSettings instance;
    private final SharedPreferences prefs;

    /**
     * The application context is taken so the singleton never keeps an Activity alive.
     */
    private FeatureSettings(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("sdk_feature_settings", Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used; once the instance exists, later contexts are
     * ignored.
     */
    public static synchronized FeatureSettings getInstance(Context context) {
        if (instance == null) {
            instance = new FeatureSettings(context);
        }
        return instance;
    }

    public boolean isPassiveMeasurementsEnabled() {
        return prefs.getBoolean("passiveMeasurementsEnabled", true);
    }

    public boolean isStartConditionRequired() {
        return prefs.getBoolean("startConditionRequired", false);
    }
}
