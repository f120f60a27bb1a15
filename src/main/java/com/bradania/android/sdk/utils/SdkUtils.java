/*
 * Reads connectivity, telephony, battery, power and location state from the given Context. It also
 * turns Android network-type constants into names and generation labels, rounds and averages
 * numbers, hashes text, and builds deterministic string and JSON forms. The network helpers build
 * on one another: getWifiInfo and isLimitedNetwork start from isWifiConnected, and
 * isLimitedNetwork, getCellularType and get5GNetworkType all read the data type through
 * getNetworkSubtype, which turns a missing service or a refused call into 0. Feature switches are
 * JVM system properties read afresh on every call. The only shared store is the private
 * preferences file that UniqueIdProvider also opens.
 */
package com.bradania.android.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseIntArray;

import com.bradania.android.sdk.telephony.state.Cell;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Static helpers of the SDK: network state, device state, rounding and serialising.
 */
public class SdkUtils {
    /**
     * Action of the SDK's state broadcasts (the bundle travels as extras).
     */
    public static final String STATE_ACTION = "com.bradania.android.sdk.STATE";

    /**
     * Receives each ServiceState passed on by listenServiceState; calls arrive through the main
     * executor, so an implementation runs on the main thread.
     */
    public interface ServiceStateCallback {
        void onServiceStateChanged(ServiceState serviceState);
    }

    /**
     * Uses the application context so the returned preferences never hold on to an Activity; the
     * file name matches the one UniqueIdProvider opens, so both classes read and write the same
     * keys.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("bradania_sdk", Context.MODE_PRIVATE);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            // The interrupt flag is set again because catching InterruptedException clears it, so
            // code above the caller can still see the interruption; the sleep may also end before
            // ms have passed.
            Thread.currentThread().interrupt();
        }
    }

    public static double round(double value, int places) {
        // new BigDecimal throws NumberFormatException for NaN or an infinity, so these values are
        // returned unchanged instead.
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        // BigDecimal(double) takes the exact binary value, so halves are judged on that value:
        // round(1.25, 1) gives 1.3 because 1.25 is exact, while 2.675 is stored just below itself
        // and round(2.675, 2) gives 2.67. A negative places rounds left of the point, e.g.
        // round(1250.0, -2) gives 1300.0.
        return new BigDecimal(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    public static float round(float value, int places) {
        // Widening keeps the float's binary value, e.g. 0.1f becomes 0.100000001490116..., which
        // rounds to 0.1 at one place before being narrowed back to float.
        return (float) round((double) value, places);
    }

    /**
     * Mean of the values, 0 for none.
     */
    public static double average(List<Double> values) {
        if (values == null || values.isEmpty()) return 0;
        double sum = 0;
        // Each element is unboxed as it is added, so the list must not hold a null; e.g. [1.0,
        // 2.0, 4.0] gives 7.0 / 3 ≈ 2.333.
        for (Double v : values) sum += v;
        return sum / values.size();
    }

    /**
     * MD5 of the text as lower-case hex.
     */
    public static String hash(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            // text.getBytes runs inside the try, so a null text or any digest error ends in the
            // catch instead of throwing to the caller.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // %x on a Byte formats negative values as unsigned 8-bit, so each byte gives
                // exactly two digits, e.g. -1 gives "ff" and 10 gives "0a", and the 16-byte digest
                // becomes 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when there is an active network that reports itself connected; a missing
        // ConnectivityManager or no active network gives false.
        return cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Same test as isNetworkConnected, narrowed to the active network being Wi-Fi, so a
        // connected mobile network gives false.
        return cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()
                && cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static WifiInfo getWifiInfo(Context context) {
        // Returns null unless Wi-Fi is the active connected network, so callers get connection
        // info only while Wi-Fi carries the traffic.
        if (!isWifiConnected(context)) return null;
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    /**
     * A 2G data network: too slow for more than one test thread.
     */
    public static boolean isLimitedNetwork(Context context) {
        // Wi-Fi is checked first, so a device on Wi-Fi is never limited even if its mobile data
        // type is 2G.
        if (isWifiConnected(context)) return false;
        // The case list is the same set as isGsmNetwork and the "2G" branch of getCellularType, so
        // a type added to one should be added to the others; an unknown type (0) falls to default
        // and counts as not limited.
        switch (getNetworkSubtype(context)) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return true;
            default:
                return false;
        }
    }

    /**
     * The data network type of the telephony service, 0 when unknown or not permitted.
     */
    public static int getNetworkSubtype(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDataNetworkType can throw a SecurityException when the phone-state permission is
            // missing; the catch turns that into 0, which is NETWORK_TYPE_UNKNOWN, so callers only
            // ever see a type constant.
            return tm == null ? 0 : tm.getDataNetworkType();
        } catch (Exception e) {
            return 0;
        }
    }

    public static String connectionTypeName(Integer type) {
        // Switching on a null Integer would throw on unboxing, so null is handled first; values
        // with no case, including 0, also give "UNKNOWN".
        if (type == null) return "UNKNOWN";
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN: return "IDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD: return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_GSM: return "GSM";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: return "TD_SCDMA";
            case TelephonyManager.NETWORK_TYPE_IWLAN: return "IWLAN";
            case TelephonyManager.NETWORK_TYPE_NR: return "NR";
            default: return "UNKNOWN";
        }
    }

    /**
     * 2G/3G/4G/5G from the serving cell's technology, else from the data network type; null
     * when neither tells.
     */
    public static String getCellularType(Cell servingCell, Context context) {
        if (servingCell != null) {
            // The cell lists are tested from 2G upward and the first non-empty one decides, so a
            // cell with both GSM and LTE entries reports "2G"; a cell with all four lists empty
            // falls through to the data type.
            if (servingCell.getGsmCells().size() > 0 || servingCell.getCdmaCells().size() > 0) return "2G";
            if (servingCell.getWcdmaCells().size() > 0) return "3G";
            if (servingCell.getLteCells().size() > 0) return "4G";
        }
        // Example: no serving cell and a data type of NETWORK_TYPE_HSPAP gives "3G"; IWLAN and
        // unknown reach default and give null.
        switch (getNetworkSubtype(context)) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return null;
        }
    }

    /**
     * Service-state changes delivered on the main thread.
     */
    public static void listenServiceState(Context context, final ServiceStateCallback stateCallback) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager nothing is registered and the callback is never called.
        if (tm == null) return;
        // The listener is built with the main executor, so onServiceStateChanged and the callback
        // run on the main thread; Context.getMainExecutor needs API 28.
        tm.listen(new PhoneStateListener(context.getMainExecutor()) {
            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                stateCallback.onServiceStateChanged(serviceState);
            }
        }, PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    public static void setTestRunning(Context context, boolean running) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after already sees the new value.
        prefs(context).edit().putBoolean("testRunning", running).apply();
    }

    /**
     * null when the battery state is unknown.
     */
    public static Boolean isCharging(Context context) {
        // With a null receiver, registerReceiver registers nothing and only returns the sticky
        // ACTION_BATTERY_CHANGED intent, or null if none has been sent yet.
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return null;
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // -1 is the default given above, meaning the intent carried no status extra.
        if (status == -1) return null;
        // A full battery counts as charging here; discharging, not-charging and unknown statuses
        // give false.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public static int getBatteryLevel(Context context) {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // Returns -1 when there is no BatteryManager; otherwise the capacity property, a
        // percentage. isStartConditionMet treats -1 as below its threshold.
        return bm == null ? -1 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    public static boolean isRoaming(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.isNetworkRoaming();
    }

    /**
     * "key:value|" per entry, keys in ascending order.
     */
    public static String serializeMap(Map<Long, String> map) {
        StringBuilder sb = new StringBuilder();
        // Copying into a TreeMap sorts by key, so the output does not depend on the map's own
        // order, e.g. {5="b", 2="a"} gives "2:a|5:b|"; a null key would throw in the TreeMap.
        // Every entry, the last included, ends with '|', and an empty map gives an empty string.
        for (Map.Entry<Long, String> e : new TreeMap<>(map).entrySet()) {
            sb.append(e.getKey()).append(':').append(e.getValue()).append('|');
        }
        return sb.toString();
    }

    public static String serializeSparseArray(SparseIntArray array) {
        StringBuilder sb = new StringBuilder();
        // A SparseIntArray keeps its keys sorted ascending, so keyAt(i) runs in key order and the
        // output has serializeMap's form, e.g. {3→7, 1→9} gives "1:9|3:7|".
        for (int i = 0; i < array.size(); i++) {
            sb.append(array.keyAt(i)).append(':').append(array.valueAt(i)).append('|');
        }
        return sb.toString();
    }

    /**
     * The same keys and values with the keys in alphabetical order.
     */
    public static JSONObject normalizeJson(JSONObject json) throws Exception {
        // Only top-level keys are sorted; nested objects and arrays keep their own key order.
        TreeMap<String, Object> sorted = new TreeMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            sorted.put(key, json.get(key));
        }
        // The TreeMap's entries are added in ascending key order, which Android's JSONObject
        // keeps, so toString() lists the top-level keys alphabetically.
        return new JSONObject(sorted);
    }

    /**
     * Whether state broadcasts may carry the log payload (setting bradania.sdk.logData).
     */
    public static boolean isLogDataEnabled(Context context) {
        // Read from the system property on each call, so a change takes effect at once;
        // Boolean.parseBoolean accepts only "true" in any letter case, and every other text, such
        // as "1" or "yes", counts as false.
        return Boolean.parseBoolean(System.getProperty("bradania.sdk.logData", "false"));
    }

    public static void sendStateBroadcast(Context context, Bundle bundle) {
        Intent intent = new Intent(STATE_ACTION);
        // setPackage limits delivery to receivers inside this app's own package.
        intent.setPackage(context.getPackageName());
        // putExtras copies the bundle's entries into the intent's extras.
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    public static void logEvent(Context context, String event) {
        // Only writes the event to logcat at info level under a fixed tag; the context is not
        // used.
        Log.i("BradaniaSdk", event);
    }

    // --- helpers of the passive measurements ---

    /** Keeps the CPU awake for the given time (a partial wake lock released by itself). */
    public static void wakeDevice(Context context, long millis) {
        android.os.PowerManager pm = (android.os.PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // acquire with a timeout releases the lock by itself after millis; the lock is not
            // kept anywhere, so nothing releases it earlier.
            pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "bradania:passive").acquire(millis);
        }
    }

    /** The start condition of a passive session: charging, or at least 20% battery. */
    public static boolean isStartConditionMet(Context context) {
        Boolean charging = isCharging(context);
        // A null charging state counts as not charging, and a level of -1 fails the test; e.g.
        // unplugged at 19% gives false and unplugged at 20% gives true.
        return (charging != null && charging) || getBatteryLevel(context) >= 20;
    }

    /** Debug copies of passive records ("logPassiveDebug") and a preview each second (setting bradania.sdk.debugLogging). */
    public static boolean isDebugLogging(Context context) {
        // Like the other switches, read from the system property on each call and false unless the
        // text is "true".
        return Boolean.parseBoolean(System.getProperty("bradania.sdk.debugLogging", "false"));
    }

    /** Passive records carried in the MHT_* state broadcasts (setting bradania.sdk.sampleReporting). */
    public static boolean isSampleReporting(Context context) {
        return Boolean.parseBoolean(System.getProperty("bradania.sdk.sampleReporting", "false"));
    }

    /** Neighbour scans broadcast as "NVM" states (setting bradania.sdk.diagnostics). */
    public static boolean isDiagnosticsEnabled(Context context) {
        return Boolean.parseBoolean(System.getProperty("bradania.sdk.diagnostics", "false"));
    }

    /** Out-of-service moments broadcast as "PM_OOS" states (setting bradania.sdk.stateReport). */
    public static boolean isStateReportEnabled(Context context) {
        return Boolean.parseBoolean(System.getProperty("bradania.sdk.stateReport", "false"));
    }

    /** Background data is restricted for this app (Data Saver). */
    public static boolean isBlocked(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the ENABLED status counts; an app the user has exempted from Data Saver reports a
        // different status and gives false.
        return cm != null && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    /** Location services are off, so a place can only be given by hand; null when unknown. */
    public static Boolean isManualLocationRequired(Context context) {
        android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // LocationManagerCompat.isLocationEnabled also works on API levels before the platform
        // method existed; the result is negated, so true means location is off.
        return lm == null ? null : !androidx.core.location.LocationManagerCompat.isLocationEnabled(lm);
    }

    /** Stored ("_DB") locations may stand in for a live fix (setting bradania.sdk.offlineLocation). */
    public static boolean isOfflineAllowed(Context context) {
        // Unlike the other switches this defaults to true, so it stays on unless the property
        // holds something other than "true", e.g. "false" or "no".
        return Boolean.parseBoolean(System.getProperty("bradania.sdk.offlineLocation", "true"));
    }

    /** Battery saver is on: location requests ask for balanced power. */
    public static boolean preferBalancedPower(Context context) {
        // isPowerSaveMode reports whether the system battery saver is on.
        android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isPowerSaveMode();
    }

    /** A city name as reported: trimmed. */
    public static String formatLocality(String locality) {
        // The locality must not be null, since trim() is called on it directly.
        return locality.trim();
    }

    /** The LTE or NR types that may carry 5G. */
    public static boolean mayBe5G(int networkType) {
        // Only the two platform constants match; the 100 and 101 codes that get5GModeName handles
        // give false here.
        return networkType == TelephonyManager.NETWORK_TYPE_LTE || networkType == TelephonyManager.NETWORK_TYPE_NR;
    }

    /** NETWORK_TYPE_NR when the data network is 5G, else null. */
    public static Integer get5GNetworkType(Context context) {
        // An LTE data type, even one used with 5G, gives null; only a data type of NR itself gives
        // NETWORK_TYPE_NR.
        return getNetworkSubtype(context) == TelephonyManager.NETWORK_TYPE_NR ? TelephonyManager.NETWORK_TYPE_NR : null;
    }

    /** "SA" for NR, "NSA" (100) and "NSA_MMWAVE" (101) for an LTE anchor with 5G. */
    public static String get5GModeName(int type) {
        // Any other value, LTE included, gives null.
        switch (type) {
            case 100: return "NSA";
            case 101: return "NSA_MMWAVE";
            case TelephonyManager.NETWORK_TYPE_NR: return "SA";
            default: return null;
        }
    }

    /**
     * The same set as isLimitedNetwork and the "2G" branch of getCellularType, so the CDMA types
     * count as GSM here.
     */
    public static boolean isGsmNetwork(int type) {
        return type == TelephonyManager.NETWORK_TYPE_GPRS || type == TelephonyManager.NETWORK_TYPE_EDGE
                || type == TelephonyManager.NETWORK_TYPE_GSM || type == TelephonyManager.NETWORK_TYPE_CDMA
                || type == TelephonyManager.NETWORK_TYPE_1xRTT || type == TelephonyManager.NETWORK_TYPE_IDEN;
    }

    /**
     * The same set as the "3G" branch of getCellularType.
     */
    public static boolean is3gNetwork(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return true;
            default:
                return false;
        }
    }

    /**
     * LTE alone; NR and the 100/101 codes give false.
     */
    public static boolean isLteNetwork(int type) {
        return type == TelephonyManager.NETWORK_TYPE_LTE;
    }

    public static boolean isNrNetworkType(int type) {
        return type == TelephonyManager.NETWORK_TYPE_NR;
    }
}
