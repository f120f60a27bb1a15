/*
 * Mutable holder filled field by field through setters before one indoor probability computation.
 * Only five fields have getters, so the others can be written from outside but not read back.
 * Boxed fields start null and stay null until set, which lets a reader tell a missing reading from
 * a zero one.
 */
package com.bradania.android.sdk.model;

/**
 * The inputs of one indoor probability computation: activity transition, location, Wi-Fi and cell
 * signal readings.
 */
public class IndoorSample {

    private Float speedAccuracy;
    private Float speed;
    private Integer wifiRssi;
    private Integer registeredGsmSignal;
    private Integer registeredNonGsmSignal;
    private Integer maxGsmSignal;
    private Integer maxNonGsmSignal;
    private String provider;
    private Float accuracy;
    private Integer wifiFrequency;
    private Boolean manualLocationRequired;
    private Boolean wifi5Ghz;
    private Boolean allowOffline;
    /**
     * Primitives, unlike the rest, so timestamp and transitionTime read 0 when never set rather
     * than null.
     */
    private long timestamp;
    private Integer activityType;
    private Integer transitionType;
    private long transitionTime;

    public void setSpeedAccuracy(Float speedAccuracy) { this.speedAccuracy = speedAccuracy; }
    public void setSpeed(Float speed) { this.speed = speed; }
    public void setWifiRssi(Integer wifiRssi) { this.wifiRssi = wifiRssi; }
    public void setRegisteredGsmSignal(Integer v) { this.registeredGsmSignal = v; }
    public void setRegisteredNonGsmSignal(Integer v) { this.registeredNonGsmSignal = v; }
    public void setMaxGsmSignal(Integer v) { this.maxGsmSignal = v; }
    public void setMaxNonGsmSignal(Integer v) { this.maxNonGsmSignal = v; }
    public void setProvider(String provider) { this.provider = provider; }
    public void setAccuracy(Float accuracy) { this.accuracy = accuracy; }
    public void setWifiFrequency(Integer wifiFrequency) { this.wifiFrequency = wifiFrequency; }
    public void setManualLocationRequired(Boolean v) { this.manualLocationRequired = v; }
    public void setWifi5Ghz(Boolean wifi5Ghz) { this.wifi5Ghz = wifi5Ghz; }
    public void setAllowOffline(Boolean allowOffline) { this.allowOffline = allowOffline; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public void setActivityType(Integer activityType) { this.activityType = activityType; }
    public void setTransitionType(Integer transitionType) { this.transitionType = transitionType; }
    public void setTransitionTime(long transitionTime) { this.transitionTime = transitionTime; }

    /**
     * Null when no transition was set; compare with equals or check for null before unboxing.
     */
    public Integer getActivityType() { return activityType; }
    /**
     * These Boolean and Float getters may return null; unboxing one straight into a condition or
     * arithmetic throws a NullPointerException, so callers check for null first.
     */
    public Boolean getManualLocationRequired() { return manualLocationRequired; }
    public Boolean getWifi5Ghz() { return wifi5Ghz; }
    public Boolean getAllowOffline() { return allowOffline; }
    public Float getAccuracy() { return accuracy; }
}
