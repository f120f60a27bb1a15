/*
 * Carries one accuracy setting that applies only to the apps listed in appIds. getMinValidAccuracy
 * checks the running package against that list and falls back to 9999 when the value is missing or
 * the app is not listed.
 */
package com.bradania.android.sdk.config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LocationHelper {

    @SerializedName("minValidAccuracy")
    @Expose
    private Integer minValidAccuracy;

    @SerializedName("appIds")
    @Expose
    private List<String> appIds;

    private boolean isForThisApp(Context context){
        if (getAppIds() == null || getAppIds().isEmpty()) return false;

        String packageName = context.getApplicationContext().getPackageName();
        for (String appId: getAppIds()){
            if (appId != null && appId.contentEquals(packageName)) {
                return true;
            }
        }

        return false;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    @Override
    public String toString() {
        return "LocationHelper{" +
                "minValidAccuracy=" + minValidAccuracy +
                ", appIds=" + appIds +
                '}';
    }

    public int getMinValidAccuracy(Context context) {
        // The null check runs first, so an absent value returns 9999 without reading the package
        // name. A listed app with value 50 gets 50; an unlisted app gets 9999.
        return minValidAccuracy != null && isForThisApp(context) ? minValidAccuracy : 9999;
    }
}
