/*
 * Stores the config JSON and its fetch time in private shared preferences; loadConfig parses it
 * with Gson and refetches it over HTTP when it is stale. The server name and config URL come from
 * JVM system properties. Two geometry helpers convert between degree differences and metres north
 * and east using a flat-earth approximation.
 */
package com.bradania.android.sdk.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.bradania.android.sdk.config.Config;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps the SDK config (the JSON the config endpoint serves) and the probe server override.
 */
public class ProbeManager {
    /**
     * Metres per degree of latitude, which is also the length of a degree of longitude at the
     * equator.
     */
    private static final double METERS_PER_DEGREE = 111320.0;

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("bradania_sdk", Context.MODE_PRIVATE);
    }

    /**
     * A non-null json replaces the stored config; returns the stored config, null when none. With
     * none given, a missing config or one older than its checkInterval (seconds, 1 h when unset) is
     * fetched from the config endpoint first (in the background when called on the main thread).
     */
    public static Config loadConfig(Context context, String json) {
        if (json != null) {
            // A config given here is stored without updating configTime, so a later call with no
            // json may find it stale and replace it with a fetched one.
            prefs(context).edit().putString("config", json).apply();
        }
        if (json == null && isStale(context)) {
            // On the main thread the fetch runs on a new thread, because network access there
            // would throw, and this call returns the config stored before, or null on the first
            // run.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                final Context app = context.getApplicationContext();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        fetchConfig(app);
                    }
                }).start();
            } else {
                fetchConfig(context);
            }
        }
        String stored = prefs(context).getString("config", null);
        try {
            // A stored config that cannot be parsed gives null rather than an exception.
            return stored == null ? null : new Gson().fromJson(stored, Config.class);
        } catch (Exception e) {
            return null;
        }
    }

    /** The config endpoint (setting bradania.sdk.configUrl; default the stand-in on this machine). */
    public static String getConfigUrl() {
        // Uses the value of the system property when it is set, otherwise the built-in default.
        return System.getProperty("bradania.sdk.configUrl", "http://127.0.2.1:8092/config");
    }

    private static boolean isStale(Context context) {
        String stored = prefs(context).getString("config", null);
        // Example: with checkInterval 600 and a fetch 11 minutes ago, 660000 ms is more than
        // 600000 ms, so the config is stale; with no fetch yet, configTime is 0 and the config is
        // always stale.
        long interval = 3600;
        try {
            Config config = stored == null ? null : new Gson().fromJson(stored, Config.class);
            if (config == null) {
                return true;
            }
            if (config.getCheckInterval() > 0) {
                interval = config.getCheckInterval();
            }
        } catch (Exception e) {
            // A config that cannot be parsed is treated as stale, so it gets refetched.
            return true;
        }
        return System.currentTimeMillis() - prefs(context).getLong("configTime", 0) > interval * 1000;
    }

    private static void fetchConfig(Context context) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(getConfigUrl()).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any status other than 200 leaves the stored config as it is.
            if (conn.getResponseCode() != 200) {
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            String json = out.toString("UTF-8");
            // The parse checks that the JSON is valid; if it fails, the exception skips the save,
            // so a broken config is never stored.
            new Gson().fromJson(json, Config.class);
            // commit writes at once, so when loadConfig runs the fetch on its own thread, its read
            // straight afterwards sees the new config.
            prefs(context).edit().putString("config", json).putLong("configTime", System.currentTimeMillis()).commit();
        } catch (Exception ignored) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Scheme and host of a probe server that takes the SDK's logs instead of the default domain
     * (setting bradania.sdk.serverName), null when unset.
     */
    public static String getServerName(Context context) {
        // The context is not used; the value is read from a JVM system property each time.
        return System.getProperty("bradania.sdk.serverName");
    }

    /**
     * Metres north and east from the first point to the second.
     */
    public static long[] metersBetween(double lat1, double lon1, double lat2, double lon2) {
        // Example: 0.001° of latitude gives 111.32, rounded to 111 m; at a mean latitude of 60°,
        // 0.001° of longitude is scaled by cos 60° = 0.5, giving 55.66, rounded to 56 m.
        long north = Math.round((lat2 - lat1) * METERS_PER_DEGREE);
        long east = Math.round((lon2 - lon1) * METERS_PER_DEGREE * Math.cos(Math.toRadians((lat1 + lat2) / 2)));
        return new long[]{north, east};
    }

    /**
     * The point the given metres north and east of (lat, lon).
     */
    public static double[] offsetLocation(double lat, double lon, double northMeters, double eastMeters) {
        double newLat = lat + northMeters / METERS_PER_DEGREE;
        // Longitude is scaled by the cosine of the starting latitude, so for small offsets this
        // undoes metersBetween.
        double newLon = lon + eastMeters / (METERS_PER_DEGREE * Math.cos(Math.toRadians(lat)));
        return new double[]{newLat, newLon};
    }
}
