/*
 * Holds the figures of one test as private fields behind getters. Builder fills a single instance,
 * and build returns that same instance. The location values also have public setters, so they can
 * change after build. isValid only checks that a server and a date were set.
 */
package com.bradania.android.sdk.Public;

import android.content.Context;

import java.util.Date;
import java.util.List;

/**
 * The figures of one finished speed test, built by SpeedTestRunner through Builder. Speeds are in
 * Mb/s, ping and jitter in ms, the length in ms.
 */
public class SpeedTestResult {
    /**
     * A null date or server makes isValid false.
     */
    private Date date;
    private Server server;
    /**
     * Ping and jitter are in milliseconds; as primitives they read 0 when never set.
     */
    private int ping;
    private float downloadSpeed;
    private float uploadSpeed;
    /**
     * Test length in ms, separate from the per-direction durations in testOptions.
     */
    private long length;
    private double downloadTransferredMb;
    private double uploadTransferredMb;
    /**
     * Sample lists are kept by reference and returned as given, so a caller that changes the
     * builder's list later also changes this result.
     */
    private List<Long> downloadSamples;
    private List<Long> uploadSamples;
    private List<Double> pingToRouterSamples;
    private List<Double> linkSpeedSamples;
    private List<Integer> RSSISamples;
    /**
     * Cross-traffic figures are boxed and stay null unless the builder sets them, which lets
     * callers tell "not measured" apart from 0.
     */
    private Float downloadCrossTrafficSpeed;
    private Float uploadCrossTrafficSpeed;
    private Float downloadCrossTrafficTransferredMb;
    private Float uploadCrossTrafficTransferredMb;
    private String crossTrafficStatsErrors;
    /**
     * Thread counts actually used, which may differ from the counts requested in testOptions.
     */
    private int downloadThreadsUsed;
    private int uploadThreadsUsed;
    /**
     * Kept by reference, so a later copy into the same options object also changes what this
     * result reports.
     */
    private SpeedTestOptions testOptions;
    private int jitter;
    private List<Float> preTestPingSamples;
    private List<Integer> downloadUsedThreadSamples;
    private List<Integer> uploadUsedThreadSamples;
    private String deviceInfo;
    private String networkOperator;
    /**
     * Boxed: null when never set; mobileTakenTest copies it as is.
     */
    private Integer connectionType;
    /**
     * Set by the builder, but this class has no getter for it.
     */
    private String connectionTypeHuman;
    private long cellId;
    private int cellSignalStrength;
    /**
     * Boxed but starts at 0f, and every writer assigns a float, so the getters never return null;
     * 0 also stands for "no position".
     */
    private Float locationLatitude = 0f;
    private Float locationLongitude = 0f;
    /**
     * Accuracy, altitude and speed are primitives that default to 0.
     */
    private float locationAccuracy;
    private double locationAltitude;
    private float locationSpeed;

    /**
     * True once both targetServer and date have been given to the builder; nothing else is
     * checked.
     */
    public boolean isValid() {
        return server != null && date != null;
    }

    /**
     * Returns the stored Date instance itself, not a copy.
     */
    public Date getDate() {
        return date;
    }

    public Server getServer() {
        return server;
    }

    public int getPing() {
        return ping;
    }

    public float getDownloadSpeed() {
        return downloadSpeed;
    }

    public float getUploadSpeed() {
        return uploadSpeed;
    }

    public long getLength() {
        return length;
    }

    public double getDownloadTransferredMb() {
        return downloadTransferredMb;
    }

    public double getUploadTransferredMb() {
        return uploadTransferredMb;
    }

    /**
     * May be null when the builder never set this list.
     */
    public List<Long> getDownloadSamples() {
        return downloadSamples;
    }

    public List<Long> getUploadSamples() {
        return uploadSamples;
    }

    public List<Double> getPingToRouterSamples() {
        return pingToRouterSamples;
    }

    public List<Double> getLinkSpeedSamples() {
        return linkSpeedSamples;
    }

    public List<Integer> getRSSISamples() {
        return RSSISamples;
    }

    /**
     * Null unless set; the same holds for the other three cross-traffic getters.
     */
    public Float getDownloadCrossTrafficSpeed() {
        return downloadCrossTrafficSpeed;
    }

    public Float getUploadCrossTrafficSpeed() {
        return uploadCrossTrafficSpeed;
    }

    public Float getDownloadCrossTrafficTransferredMb() {
        return downloadCrossTrafficTransferredMb;
    }

    public Float getUploadCrossTrafficTransferredMb() {
        return uploadCrossTrafficTransferredMb;
    }

    public String getCrossTrafficStatsErrors() {
        return crossTrafficStatsErrors;
    }

    public int getDownloadThreadsUsed() {
        return downloadThreadsUsed;
    }

    public int getUploadThreadsUsed() {
        return uploadThreadsUsed;
    }

    /**
     * Null when the builder never set options.
     */
    public SpeedTestOptions getTestOptions() {
        return testOptions;
    }

    public int getJitter() {
        return jitter;
    }

    public List<Float> getPreTestPingSamples() {
        return preTestPingSamples;
    }

    public List<Integer> getDownloadUsedThreadSamples() {
        return downloadUsedThreadSamples;
    }

    public List<Integer> getUploadUsedThreadSamples() {
        return uploadUsedThreadSamples;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public String getNetworkOperator() {
        return networkOperator;
    }

    /**
     * Null when never set.
     */
    public Integer getConnectionType() {
        return connectionType;
    }

    public long getCellId() {
        return cellId;
    }

    public int getCellSignalStrength() {
        return cellSignalStrength;
    }

    /**
     * Never null, because the field starts at 0f and every writer stores a float.
     */
    public Float getLocationLatitude() {
        return locationLatitude;
    }

    /**
     * Usable after build, because build returns the live object.
     */
    public void setLocationLatitude(float value) {
        locationLatitude = value;
    }

    public Float getLocationLongitude() {
        return locationLongitude;
    }

    public void setLocationLongitude(float value) {
        locationLongitude = value;
    }

    public float getLocationAccuracy() {
        return locationAccuracy;
    }

    public void setLocationAccuracy(float value) {
        locationAccuracy = value;
    }

    public double getLocationAltitude() {
        return locationAltitude;
    }

    public void setLocationAltitude(double value) {
        locationAltitude = value;
    }

    public float getLocationSpeed() {
        return locationSpeed;
    }

    public void setLocationSpeed(float value) {
        locationSpeed = value;
    }

    /**
     * Fills one SpeedTestResult through chained setters; each method writes one field and returns
     * this.
     */
    public static class Builder {
        /**
         * The only instance this builder ever makes, so build returns the same object on every
         * call.
         */
        private final SpeedTestResult r = new SpeedTestResult();

        /**
         * The context is not used.
         */
        public Builder(Context context) {
        }

        public Builder date(Date value) {
            r.date = value;
            return this;
        }

        /**
         * Sets the field that getServer returns and that isValid checks.
         */
        public Builder targetServer(Server value) {
            r.server = value;
            return this;
        }

        public Builder ping(int value) {
            r.ping = value;
            return this;
        }

        public Builder downloadSpeed(float value) {
            r.downloadSpeed = value;
            return this;
        }

        public Builder uploadSpeed(float value) {
            r.uploadSpeed = value;
            return this;
        }

        public Builder length(long value) {
            r.length = value;
            return this;
        }

        public Builder downloadTransferredMb(double value) {
            r.downloadTransferredMb = value;
            return this;
        }

        public Builder uploadTransferredMb(double value) {
            r.uploadTransferredMb = value;
            return this;
        }

        public Builder downloadSamples(List<Long> value) {
            r.downloadSamples = value;
            return this;
        }

        public Builder uploadSamples(List<Long> value) {
            r.uploadSamples = value;
            return this;
        }

        public Builder pingToRouterSamples(List<Double> value) {
            r.pingToRouterSamples = value;
            return this;
        }

        public Builder linkSpeedSamples(List<Double> value) {
            r.linkSpeedSamples = value;
            return this;
        }

        public Builder RSSISamples(List<Integer> value) {
            r.RSSISamples = value;
            return this;
        }

        public Builder downloadCrossTrafficSpeed(Float value) {
            r.downloadCrossTrafficSpeed = value;
            return this;
        }

        public Builder uploadCrossTrafficSpeed(Float value) {
            r.uploadCrossTrafficSpeed = value;
            return this;
        }

        public Builder downloadCrossTrafficTransferredMb(Float value) {
            r.downloadCrossTrafficTransferredMb = value;
            return this;
        }

        public Builder uploadCrossTrafficTransferredMb(Float value) {
            r.uploadCrossTrafficTransferredMb = value;
            return this;
        }

        public Builder crossTrafficStatsErrors(String value) {
            r.crossTrafficStatsErrors = value;
            return this;
        }

        public Builder downloadThreadsUsed(int value) {
            r.downloadThreadsUsed = value;
            return this;
        }

        public Builder uploadThreadsUsed(int value) {
            r.uploadThreadsUsed = value;
            return this;
        }

        public Builder testOptions(SpeedTestOptions value) {
            r.testOptions = value;
            return this;
        }

        public Builder jitter(int value) {
            r.jitter = value;
            return this;
        }

        public Builder preTestPingSamples(List<Float> value) {
            r.preTestPingSamples = value;
            return this;
        }

        public Builder downloadUsedThreadSamples(List<Integer> value) {
            r.downloadUsedThreadSamples = value;
            return this;
        }

        public Builder uploadUsedThreadSamples(List<Integer> value) {
            r.uploadUsedThreadSamples = value;
            return this;
        }

        public Builder deviceInfo(String value) {
            r.deviceInfo = value;
            return this;
        }

        public Builder networkOperator(String value) {
            r.networkOperator = value;
            return this;
        }

        public Builder connectionType(Integer value) {
            r.connectionType = value;
            return this;
        }

        public Builder connectionTypeHuman(String value) {
            r.connectionTypeHuman = value;
            return this;
        }

        public Builder cellId(long value) {
            r.cellId = value;
            return this;
        }

        public Builder cellSignalStrength(int value) {
            r.cellSignalStrength = value;
            return this;
        }

        /**
         * Narrows to float, so for example 48.8566135 is stored as the nearest float, with about
         * seven significant digits.
         */
        public Builder latitude(double value) {
            r.locationLatitude = (float) value;
            return this;
        }

        public Builder longitude(double value) {
            r.locationLongitude = (float) value;
            return this;
        }

        /**
         * Also narrowed to float; speed takes a float, and altitude keeps its double.
         */
        public Builder accuracy(double value) {
            r.locationAccuracy = (float) value;
            return this;
        }

        public Builder speed(float value) {
            r.locationSpeed = value;
            return this;
        }

        public Builder altitude(double value) {
            r.locationAltitude = value;
            return this;
        }

        /**
         * Calling a setter after build changes the result already returned.
         */
        public SpeedTestResult build() {
            return r;
        }
    }
}
