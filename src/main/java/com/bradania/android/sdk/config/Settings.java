/*
 * Gson maps this settings block, filling each field from the JSON key named in its SerializedName
 * annotation. A missing key leaves its field null, and the getters return the fields as they are,
 * with no defaults, so callers must check each one for null.
 */
package com.bradania.android.sdk.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Settings block of Config. Each sub-object stays null when its key is absent, so every getter
 * here may return null.
 */
public class Settings {

    @SerializedName("passiveMeasurement")
    @Expose
    private PassiveMeasurement passiveMeasurement;

    /**
     * The Java field is servers, but the JSON key and the toString label are getServers.
     */
    @SerializedName("getServers")
    @Expose
    private GetServers servers;

    @SerializedName("locationHelper")
    @Expose
    private LocationHelper locationHelper;

    @SerializedName("sendingResults")
    @Expose
    private SendingResults sendingResults;

    @SerializedName("debug")
    @Expose
    private DebugSettings debug;

    public PassiveMeasurement getPassiveMeasurement() {
        return passiveMeasurement;
    }

    public GetServers getServers() {
        return servers;
    }

    public LocationHelper getLocationHelper() {
        return locationHelper;
    }

    public SendingResults getSendingResults() {
        return sendingResults;
    }

    public DebugSettings getDebug() {
        return debug;
    }

    /**
     * Nested objects are printed with their own toString, and absent ones as "null".
     */
    @Override
    public String toString() {
        return "Settings{" +
                "passiveMeasurement=" + passiveMeasurement +
                ", getServers=" + servers +
                ", locationHelper=" + locationHelper +
                ", sendingResults=" + sendingResults +
                ", debug=" + debug +
                '}';
    }
}
