/*
 * Keeps one location fix as Gson JSON in private shared preferences, and reads it back marked as
 * coming from storage.
 */
package com.bradania.android.sdk.location;

import android.content.Context;
import android.location.Location;

import com.bradania.android.sdk.model.LocationRecord;
import com.google.gson.Gson;

/**
 * The last location fix, kept in the SDK's preferences; read back with its provider marked "_DB".
 */
public class LocationStore {

    private static final String PREFS = "sdk_locations";
    private static final String KEY = "storedLocation";

    public static void storeLocation(Context context, Location location) {
        // A null context or location is ignored, so nothing already stored is overwritten.
        if (context == null || location == null) {
            return;
        }
        // Each call replaces the single stored fix, and apply writes to disk in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY, new Gson().toJson(LocationRecord.fromLocation(location))).apply();
    }

    public static Location getStoredLocation(Context context) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        if (json == null) {
            return null;
        }
        Location location = new Gson().fromJson(json, LocationRecord.class).toLocation();
        // The "_DB" suffix is added only once: "fused" becomes "fused_DB", and a stored "gps_DB"
        // stays as it is.
        if (!location.getProvider().endsWith("_DB")) {
            location.setProvider(location.getProvider() + "_DB");
        }
        return location;
    }
}
