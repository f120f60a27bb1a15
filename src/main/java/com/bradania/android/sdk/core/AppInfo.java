/*
 * Reads the network operator code, the app's version name and the Wi-Fi RSSI straight from system
 * services, asking them again on every call.
 */
package com.bradania.android.sdk.core;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Facts about the host app and the network it runs on.
 */
public class AppInfo {
    /**
     * MCC+MNC of the registered network, or null without telephony.
     */
    public static String getNetworkOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperator();
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any failure, such as the package not being found, gives an empty string rather than
            // an exception.
            return "";
        }
    }

    /**
     * The Wi-Fi RSSI in dBm as text, or null off Wi-Fi.
     */
    public static String getWifiRssi(Context context) {
        // The application context is used to get WifiManager, so a short-lived context passed in
        // is not kept by the service.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        // A network id of -1 means no configured network is connected, so it is treated as off
        // Wi-Fi and no RSSI is reported.
        if (info == null || info.getNetworkId() == -1) return null;
        return String.valueOf(info.getRssi());
    }
}
