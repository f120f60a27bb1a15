/*
 * Holds optional numeric settings that count only for the apps named in appIds. Each per-setting
 * getter takes a Context and returns the configured value when it is present and the running
 * package is listed. Otherwise it returns a fixed default. Every field is a boxed Integer, so a
 * missing key shows as null and falls through to the default instead of reading as 0.
 */
package com.bradania.android.sdk.config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PassiveMeasurement {
    @SerializedName("minValidLocationAccuracy")
    @Expose
    private Integer minValidLocationAccuracy;
    @SerializedName("maxValidLocationTime")
    @Expose
    private Integer maxValidLocationTime;
    @SerializedName("useMLS")
    @Expose
    private Integer useMLS;
    @SerializedName("maxWorkerSessionTime")
    @Expose
    private Integer maxWorkerSessionTime;
    @SerializedName("maxWorkerSessionTimeInCharging")
    @Expose
    private Integer maxWorkerSessionTimeInCharging;
    @SerializedName("appIds")
    @Expose
    private List<String> appIds;
    @SerializedName("throughputPercentLimitForActiveTests")
    @Expose
    private Integer throughputPercentLimitForActiveTests;
    @SerializedName("throughputPercentLimitForNonActiveTests")
    @Expose
    private Integer throughputPercentLimitForNonActiveTests;
    @SerializedName("sendThroughputDetailResults")
    @Expose
    private Integer sendThroughputDetailResults;
    @SerializedName("activeLocationRequestInterval")
    @Expose
    private Integer activeLocationRequestInterval;

    private boolean isForThisApp(Context context){
        // A null or empty appIds list matches no app, so every getter then returns its default.
        if (getAppIds() == null || getAppIds().isEmpty()) return false;

        String packageName = context.getApplicationContext().getPackageName();
        for (String appId: getAppIds()){
            if (appId != null && appId.contentEquals(packageName)) {
                return true;
            }
        }

        return false;
    }

    public Integer getActiveLocationRequestInterval(Context context) {
        // Unlike the other getters, this one has no default. It returns null when the value is
        // absent or the app is not listed, so callers must handle null before unboxing.
        return activeLocationRequestInterval != null && isForThisApp(context) ? activeLocationRequestInterval : null;
    }

    public int getMinValidLocationAccuracy(Context context) {
        // Example: with appIds ["x.y"] and the value 50, package x.y gets 50 and any other package
        // gets 200.
        return minValidLocationAccuracy != null && isForThisApp(context) ? minValidLocationAccuracy : 200;
    }

    public int getMaxValidLocationTime(Context context) {
        return maxValidLocationTime != null && isForThisApp(context) ? maxValidLocationTime : 30;
    }

    public int getUseMLS(Context context) {
        return useMLS != null && isForThisApp(context) ? useMLS : 1;
    }

    public int getMaxWorkerSessionTime(Context context) {
        // Both session-time getters default to 540, so leaving out either key gives the same
        // result.
        return maxWorkerSessionTime != null && isForThisApp(context) ? maxWorkerSessionTime : 540;
    }

    public int getMaxWorkerSessionTimeInCharging(Context context) {
        return maxWorkerSessionTimeInCharging != null && isForThisApp(context) ? maxWorkerSessionTimeInCharging : 540;
    }

    public int getThroughputPercentLimitForNonActiveTests(Context context) {
        // The active and non-active limits share the default 30 but are read from separate keys.
        return throughputPercentLimitForNonActiveTests != null && isForThisApp(context) ? throughputPercentLimitForNonActiveTests : 30;
    }

    public int getThroughputPercentLimitForActiveTests(Context context) {
        return throughputPercentLimitForActiveTests != null && isForThisApp(context) ? throughputPercentLimitForActiveTests : 30;
    }

    public int getSendThroughputDetailResults(Context context) {
        return sendThroughputDetailResults != null && isForThisApp(context) ? sendThroughputDetailResults : 1;
    }

    @Override
    public String toString() {
        return "PassiveMeasurement{" +
                "minValidLocationAccuracy=" + minValidLocationAccuracy +
                ", maxValidLocationTime=" + maxValidLocationTime +
                ", useMLS=" + useMLS +
                ", maxWorkerSessionTime=" + maxWorkerSessionTime +
                ", maxWorkerSessionTimeInCharging=" + maxWorkerSessionTimeInCharging +
                ", appIds=" + appIds +
                '}';
    }

    public List<String> getAppIds() {
        return appIds;
    }
}
