/*
 * Pairs a url with the app ids allowed to use it. getUrlForApp compares the running package name
 * with each entry and returns the url only on an exact match.
 */
package com.bradania.android.sdk.config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetServers {

    @SerializedName("url")
    @Expose
    private String url;

    public List<String> getAppIds() {
        return appIds;
    }

    @SerializedName("appIds")
    @Expose
    private List<String> appIds;

    private boolean isForThisApp(Context context){
        // An absent or empty appIds list matches no app, so the url is withheld and null is
        // returned.
        if (getAppIds() == null || getAppIds().isEmpty()) return false;

        String packageName = context.getApplicationContext().getPackageName();
        for (String appId: getAppIds()){
            if (appId != null && appId.contentEquals(packageName)) {
                return true;
            }
        }

        return false;
    }

    public String getUrlForApp(Context context) {
        return isForThisApp(context) ? url : null;
    }

    @Override
    public String toString() {
        return "GetServers{" +
                "url='" + url + '\'' +
                ", appIds=" + appIds +
                '}';
    }
}
