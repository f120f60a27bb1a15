package com.bradania.android.sdk.location;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradania.android.sdk.config.Config;
import com.google.gson.Gson;

/**
 * Keeps the SDK config (the JSON the config endpoint serves) and the probe server override.
 */
public class ProbeManager {
    private static final double METERS_PER_DEGREE = 111320.0;

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("bradania_sdk", Context.MODE_PRIVATE);
    }

    /**
     * A non-null json replaces the stored config; returns the stored config, null when none.
     */
    public static Config loadConfig(Context context, String json) {
        if (json != null) {
            prefs(context).edit().putString("config", json).apply();
        }
        String stored = prefs(context).getString("config", null);
        try {
            return stored == null ? null : new Gson().fromJson(stored, Config.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scheme and host of a probe server that takes the SDK's logs instead of the default domain
     * (setting bradania.sdk.serverName), null when unset.
     */
    public static String getServerName(Context context) {
        return System.getProperty("bradania.sdk.serverName");
    }

    /**
     * Metres north and east from the first point to the second.
     */
    public static long[] metersBetween(double lat1, double lon1, double lat2, double lon2) {
        long north = Math.round((lat2 - lat1) * METERS_PER_DEGREE);
        long east = Math.round((lon2 - lon1) * METERS_PER_DEGREE * Math.cos(Math.toRadians((lat1 + lat2) / 2)));
        return new long[]{north, east};
    }

    /**
     * The point the given metres north and east of (lat, lon).
     */
    public static double[] offsetLocation(double lat, double lon, double northMeters, double eastMeters) {
        double newLat = lat + northMeters / METERS_PER_DEGREE;
        double newLon = lon + eastMeters / (METERS_PER_DEGREE * Math.cos(Math.toRadians(lat)));
        return new double[]{newLat, newLon};
    }
}
