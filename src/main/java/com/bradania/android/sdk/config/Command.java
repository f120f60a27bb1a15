/*
 * Holds one command entry that Gson fills from the keys named in each @SerializedName, and exposes
 * it only through getters and a toString for logging. No code here sets the values. A key missing
 * from the JSON leaves its field at the Java default, so strings become null, longs 0 and
 * runInRoaming false.
 */
package com.bradania.android.sdk.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Command{

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("command")
    @Expose
    private String command;
    @SerializedName("connectionType")
    @Expose
    private String connectionType;
    @SerializedName("count")
    @Expose
    private long count;
    @SerializedName("areaInterval")
    @Expose
    private long areaInterval;
    @SerializedName("gridInterval")
    @Expose
    private long gridInterval;
    @SerializedName("runInRoaming")
    @Expose
    private boolean runInRoaming;

    public String getId() {
        return id;
    }

    public String getCommand() {
        return command;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public long getCount() {
        return count;
    }

    public long getAreaInterval() {
        return areaInterval;
    }

    public long getGridInterval() {
        return gridInterval;
    }

    public boolean getRunInRoaming() {
        return runInRoaming;
    }

    @Override
    public String toString() {
        // Strings are quoted and numbers are not, so a missing id prints as id='null'.
        return "Command{" +
                "id='" + id + '\'' +
                ", command='" + command + '\'' +
                ", connectionType='" + connectionType + '\'' +
                ", count=" + count +
                ", areaInterval=" + areaInterval +
                ", gridInterval=" + gridInterval +
                ", runInRoaming=" + runInRoaming +
                '}';
    }
}
