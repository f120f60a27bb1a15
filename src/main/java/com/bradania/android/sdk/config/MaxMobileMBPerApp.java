/*
 * Maps one app id to its own mobile data limit as read by Gson. limit is a boxed Long, so it is
 * null, not 0, when the key is missing.
 */
package com.bradania.android.sdk.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MaxMobileMBPerApp {

    @SerializedName("appId")
    @Expose
    private String appId;
    @SerializedName("limit")
    @Expose
    private Long limit;

    public String getAppId() {
        return appId;
    }

    public Long getLimit() {
        return limit;
    }

    @Override
    public String toString() {
        return "MaxMobileMBPerApp{" +
                "appId='" + appId + '\'' +
                ", limit=" + limit +
                '}';
    }
}
