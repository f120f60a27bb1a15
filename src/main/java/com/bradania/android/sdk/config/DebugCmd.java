/*
 * Names the apps and devices a debug command is aimed at, using two string lists filled by Gson.
 * isForThisApp needs a non-empty appIds list with the exact package name in it. matchesUniqueId
 * treats an absent or empty uniqueIds list as matching every device. A caller that needs both
 * conditions must call both methods.
 */
package com.bradania.android.sdk.config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

public class DebugCmd {

    @SerializedName("appIds")
    @Expose
    private List<String> appIds = null;

    @SerializedName("uniqueIds")
    @Expose
    private List<String> uniqueIds = null;

    public List<String> getAppIds() {
        return appIds;
    }

    public List<String> getUniqueIds() {
        return uniqueIds;
    }

    @Override
    public String toString() {
        // Each list is wrapped in a one-element array, so the output has extra brackets, for
        // example appIds=[[a, b]], or [null] when the list is absent.
        return "DebugCmd{" +
                "appIds=" + Arrays.toString(new List[]{appIds}) +
                ", uniqueIds=" + Arrays.toString(new List[]{uniqueIds}) +
                '}';
    }

    public boolean isForThisApp(Context context) {
        if (getAppIds() == null || getAppIds().isEmpty()) return false;

        String packageName = context.getApplicationContext().getPackageName();
        for (String appId : getAppIds()) {
            if (appId != null && appId.contentEquals(packageName)) {
                return true;
            }
        }

        return false;
    }

    public boolean matchesUniqueId(Context context) {
        if (getUniqueIds() == null || getUniqueIds().isEmpty()) return true;

        String uniqueId = com.bradania.android.sdk.utils.UniqueIdProvider.getInstance(context).getUniqueId();
        for (String uid : getUniqueIds()) {
            if (uid != null && uid.contentEquals(uniqueId)) {
                return true;
            }
        }

        return false;
    }
}
