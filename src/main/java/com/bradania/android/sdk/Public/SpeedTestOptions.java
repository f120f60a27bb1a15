/*
 * Holds thirteen speed-test tuning values with fixed defaults and exposes them through getters.
 * There are no setters: a value changes only when copy takes every field from another instance.
 * getJsonObject exports the same values under PascalCase keys.
 */
package com.bradania.android.sdk.Public;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Speed-test settings; a new instance holds the defaults.
 */
public class SpeedTestOptions {
    /**
     * Thread counts default to 3 each; nothing here checks bounds, so a zero or negative value
     * from copy goes straight to the getters and the JSON.
     */
    private int downloadThreadsCount = 3;
    private int uploadThreadsCount = 3;
    private int additionalThreadsCount = 3;
    /**
     * Durations are in milliseconds; the defaults give 10000 ms per direction sampled every 500
     * ms, which is 20 sample periods per phase.
     */
    private int connectionTimeoutMs = 5000;
    private int skipFirstSamplesTimeMs = 1000;
    private int downloadTimeMs = 10000;
    private int uploadTimeMs = 10000;
    private int downloadSampleTimeMs = 500;
    private int uploadSampleTimeMs = 500;
    /**
     * The flag defaults to true, and each direction has its own window length, 3000 ms by default.
     */
    private boolean validSlidingWindow = true;
    private int downloadValidSlidingWindowTimeMs = 3000;
    private int uploadValidSlidingWindowTimeMs = 3000;
    /**
     * A speed threshold in Mb/s, 10 by default.
     */
    private double speedLimitForAdditionalThreadsMbps = 10;

    /**
     * Leaves every field at the default set above.
     */
    public SpeedTestOptions() {
    }

    /**
     * Overwrites all thirteen fields from o, and a null o throws NullPointerException; a new field
     * has to be added here and in getJsonObject, or it is silently left out.
     */
    public void copy(SpeedTestOptions o) {
        downloadThreadsCount = o.downloadThreadsCount;
        uploadThreadsCount = o.uploadThreadsCount;
        additionalThreadsCount = o.additionalThreadsCount;
        connectionTimeoutMs = o.connectionTimeoutMs;
        skipFirstSamplesTimeMs = o.skipFirstSamplesTimeMs;
        downloadTimeMs = o.downloadTimeMs;
        uploadTimeMs = o.uploadTimeMs;
        downloadSampleTimeMs = o.downloadSampleTimeMs;
        uploadSampleTimeMs = o.uploadSampleTimeMs;
        validSlidingWindow = o.validSlidingWindow;
        downloadValidSlidingWindowTimeMs = o.downloadValidSlidingWindowTimeMs;
        uploadValidSlidingWindowTimeMs = o.uploadValidSlidingWindowTimeMs;
        speedLimitForAdditionalThreadsMbps = o.speedLimitForAdditionalThreadsMbps;
    }

    public int getDownloadThreadsCount() {
        return downloadThreadsCount;
    }

    public int getUploadThreadsCount() {
        return uploadThreadsCount;
    }

    public int getAdditionalThreadsCount() {
        return additionalThreadsCount;
    }

    public int getConnectionTimeoutMs() {
        return connectionTimeoutMs;
    }

    public int getSkipFirstSamplesTimeMs() {
        return skipFirstSamplesTimeMs;
    }

    public int getDownloadTimeMs() {
        return downloadTimeMs;
    }

    public int getUploadTimeMs() {
        return uploadTimeMs;
    }

    public int getDownloadSampleTimeMs() {
        return downloadSampleTimeMs;
    }

    public int getUploadSampleTimeMs() {
        return uploadSampleTimeMs;
    }

    public boolean isValidSlidingWindow() {
        return validSlidingWindow;
    }

    public int getDownloadValidSlidingWindowTimeMs() {
        return downloadValidSlidingWindowTimeMs;
    }

    public int getUploadValidSlidingWindowTimeMs() {
        return uploadValidSlidingWindowTimeMs;
    }

    public double getSpeedLimitForAdditionalThreadsMbps() {
        return speedLimitForAdditionalThreadsMbps;
    }

    /**
     * Builds a new JSONObject on every call.
     */
    public JSONObject getJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("DownloadThreads", downloadThreadsCount);
            json.put("UploadThreads", uploadThreadsCount);
            json.put("AdditionalThreads", additionalThreadsCount);
            json.put("ConnectionTimeoutMs", connectionTimeoutMs);
            json.put("SkipFirstSamplesTimeMs", skipFirstSamplesTimeMs);
            json.put("DownloadTimeMs", downloadTimeMs);
            json.put("UploadTimeMs", uploadTimeMs);
            json.put("DownloadSampleTimeMs", downloadSampleTimeMs);
            json.put("UploadSampleTimeMs", uploadSampleTimeMs);
            json.put("ValidSlidingWindow", validSlidingWindow);
            json.put("DownloadValidSlidingWindowTimeMs", downloadValidSlidingWindowTimeMs);
            json.put("UploadValidSlidingWindowTimeMs", uploadValidSlidingWindowTimeMs);
            // JSONObject.put(double) throws for NaN or infinite values; because this is the last
            // put, such a value only drops this key and the other twelve remain.
            json.put("SpeedLimitForAdditionalThreadsMbps", speedLimitForAdditionalThreadsMbps);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
