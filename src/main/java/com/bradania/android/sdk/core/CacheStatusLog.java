/*
 * Holds two process-wide text fields for flags and cache statuses, and reads the connected Wi-Fi
 * link's speed and BSSID from the system.
 */
package com.bradania.android.sdk.core;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Per-test flags and CDN cache statuses, plus the Wi-Fi link facts logged with a result.
 */
public class CacheStatusLog {
    /**
     * Both are public mutable statics shared by the whole process, and both start empty.
     */
    public static String customFlags = "";
    public static String statuses = "";

    private static WifiInfo wifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        // A network id of -1 means not connected, so this and both getters treat it as off Wi-Fi.
        return info == null || info.getNetworkId() == -1 ? null : info;
    }

    /**
     * Link speed in Mb/s, or null off Wi-Fi.
     */
    public static Integer getWifiLinkSpeed(Context context) {
        WifiInfo info = wifiInfo(context);
        // A negative link speed is treated as unknown and also gives null.
        return info == null || info.getLinkSpeed() < 0 ? null : info.getLinkSpeed();
    }

    public static String getBssid(Context context) {
        WifiInfo info = wifiInfo(context);
        return info == null ? null : info.getBSSID();
    }
}
