/*
 * Keeps per-install values in the same private preferences file that SdkUtils opens. These are a
 * random id made once, the last run and location times, several location strings stored as JSON,
 * and an EU switch. One instance is shared across callers. Other switches come from JVM system
 * properties, the user id from PreferenceStore, and the accuracy limit from the loaded Config.
 */
package com.bradania.android.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import android.location.Location;

import com.bradania.android.sdk.config.Config;
import com.bradania.android.sdk.config.LocationHelper;
import com.bradania.android.sdk.location.PreferenceStore;
import com.bradania.android.sdk.location.ProbeManager;
import com.bradania.android.sdk.model.LocationRecord;
import com.google.gson.Gson;

import java.util.UUID;

/**
 * The install's unique id and the SDK user's id, with the per-install privacy switches.
 */
public class UniqueIdProvider {
    private static UniqueIdProvider instance;
    private final SharedPreferences prefs;

    private final Context context;

    private UniqueIdProvider(Context context) {
        this.context = context.getApplicationContext();
        prefs = context.getApplicationContext().getSharedPreferences("bradania_sdk", Context.MODE_PRIVATE);
    }

    /**
     * The first caller's context builds the only instance, reduced to the application context so
     * no Activity is held; contexts passed later are ignored.
     */
    public static synchronized UniqueIdProvider getInstance(Context context) {
        if (instance == null) {
            instance = new UniqueIdProvider(context);
        }
        return instance;
    }

    /**
     * A random id made on first use and kept for the install.
     */
    public synchronized String getUniqueId() {
        // The method is synchronized so two first calls cannot each make and store a different id;
        // apply() updates the in-memory preferences at once, so the next read finds the id even
        // before the disk write ends.
        String id = prefs.getString("uniqueId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("uniqueId", id).apply();
        }
        return id;
    }

    /**
     * The id the host app set through Logger.setUserId, 0 when none.
     */
    public Long getUserId() {
        try {
            // A stored value that is not a whole number, such as "abc", gives 0 just like no value
            // at all.
            return Long.parseLong(PreferenceStore.getString("SDKUserID", "0"));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public boolean isEuCheckEnabled() {
        // On unless the key has been stored as false.
        return prefs.getBoolean("euCheckEnabled", true);
    }

    // --- what the passive service and the location parts keep ---

    public boolean hasUniqueId() {
        // True only after getUniqueId has made and stored an id, so this tells whether the install
        // has asked for its id yet.
        return prefs.contains("uniqueId");
    }

    public long getLastRunTime() {
        return prefs.getLong("lastRunTime", 0);
    }

    public void setLastRunTime(long time) {
        prefs.edit().putLong("lastRunTime", time).apply();
    }

    public long getLastLocationTime() {
        return prefs.getLong("lastLocationTime", 0);
    }

    public void setLastLocationTime(long time) {
        prefs.edit().putLong("lastLocationTime", time).apply();
    }

    /** Location use allowed for the SDK (setting bradania.sdk.geoAccess). */
    public boolean isGeoAccessEnabled() {
        return Boolean.parseBoolean(System.getProperty("bradania.sdk.geoAccess", "true"));
    }

    /** Worst accepted accuracy radius in metres: the config's location helper value. */
    public int getMaxAccuracy() {
        // With no config, no settings or no location helper, a new default LocationHelper gives
        // the value instead.
        Config config = ProbeManager.loadConfig(context, null);
        if (config != null && config.getSettings() != null && config.getSettings().getLocationHelper() != null) {
            return config.getSettings().getLocationHelper().getMinValidAccuracy(context);
        }
        return new LocationHelper().getMinValidAccuracy(context);
    }

    public void saveLocation(Location location) {
        // A null location leaves the earlier stored one unchanged.
        if (location != null) {
            setString("savedLocation", new Gson().toJson(LocationRecord.fromLocation(location)));
        }
    }

    public Location getSavedLocation() {
        String json = prefs.getString("savedLocation", null);
        // Reverses saveLocation through LocationRecord; null when nothing was stored.
        return json == null ? null : new Gson().fromJson(json, LocationRecord.class).toLocation();
    }

    public String getPrimaryLocation() {
        return prefs.getString("primaryLocation", null);
    }

    public void setPrimaryLocation(String json) {
        setString("primaryLocation", json);
    }

    public void setLastLocation(String json) {
        setString("lastLocation", json);
    }

    public String getBigAreaLocation() {
        return prefs.getString("bigAreaLocation", null);
    }

    public void setBigAreaLocation(String json) {
        setString("bigAreaLocation", json);
    }

    private void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
