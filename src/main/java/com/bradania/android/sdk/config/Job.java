/*
 * Groups one job's targeting and work as parsed by Gson: the apps and SDK versions it names, the
 * areas to test in or ignore, a grid size and the commands to run. Every list starts null and
 * stays null when its key is missing, so callers must check before iterating.
 */
package com.bradania.android.sdk.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Job {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("appIds")
    @Expose
    private List<String> appIds = null;
    @SerializedName("sdkVersions")
    @Expose
    private List<String> sdkVersions = null;
    @SerializedName("testAreas")
    @Expose
    private List<TestArea> testAreas = null;
    @SerializedName("ignoreAreas")
    @Expose
    private List<IgnoreArea> ignoreAreas = null;

    /**
     * Still read from JSON, but it has no getter, so nothing here reads it.
     */
    @SerializedName("actionBufferExpireTime")
    @Expose
    @Deprecated
    private long actionBufferExpireTime = 0;

    @SerializedName("commands")
    @Expose
    private List<Command> commands = null;
    @SerializedName("gridSize")
    @Expose
    private long gridSize;

    public String getId() {
        return id;
    }

    public List<TestArea> getTestAreas() {
        return testAreas;
    }

    public List<IgnoreArea> getIgnoreAreas() {
        return ignoreAreas;
    }

    public long getGridSize() {
        return gridSize;
    }

    public List<Command> getCommands() {
        return commands;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    public List<String> getSdkVersions() {
        return sdkVersions;
    }

}
