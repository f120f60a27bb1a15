/*
 * Holds a url for sending results and the app ids it is meant for. getUrl returns the url only
 * when the running app's package name exactly equals one of those ids, and null otherwise.
 */
package com.bradania.android.sdk.config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SendingResults {

    @SerializedName("url")
    @Expose
    private String url;

    public List<String> getAppIds() {
        return appIds;
    }

    @SerializedName("appIds")
    @Expose
    private List<String> appIds;

    private boolean isForThisApp(Context context) {
        // An absent or empty list, or a list holding only nulls, matches no app, so getUrl then
        // returns null.
        if (getAppIds() == null || getAppIds().isEmpty()) return false;

        String packageName = context.getApplicationContext().getPackageName();
        for (String appId : getAppIds()) {
            if (appId != null && appId.contentEquals(packageName)) {
                return true;
            }
        }

        return false;
    }

    public String getUrl(Context context) {
        return isForThisApp(context) ? url : null;
    }

    @Override
    public String toString() {
        return "SendingResults{" +
                "url='" + url + '\'' +
                ", appIds=" + appIds +
                '}';
    }
}
