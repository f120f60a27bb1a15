/*
 * Records SDK debug diagnostics and event counters in the local Room database, and posts given
 * debug JSON to a fixed logging endpoint. logEvent runs on a new thread: it first checks that a
 * loaded debug command matches this app and device, then builds a device snapshot with
 * buildDeviceJson, encodes it and inserts it as a log row. Counter updates go through addCounter,
 * which reads the stored counters, adds to one field and replaces the stored row. The singleton
 * caches the config, database and Gson in fields that are filled lazily on first use.
 */
package com.bradania.android.sdk.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LogEntity;
import com.bradania.android.sdk.config.Config;
import com.bradania.android.sdk.config.DebugCmd;
import com.bradania.android.sdk.core.AppInfo;
import com.bradania.android.sdk.core.CacheStatusLog;
import com.bradania.android.sdk.core.CoreHelper;
import com.bradania.android.sdk.telephony.DatabaseLogger;
import com.bradania.android.sdk.location.EuCountryChecker;
import com.bradania.android.sdk.location.HttpJsonClient;
import com.bradania.android.sdk.location.ProbeManager;
import com.bradania.android.sdk.telephony.state.Cell;

import http.HttpResult;

import androidx.core.location.LocationManagerCompat;

import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class DebugLogger {

    /**
     * Event names written to the "action" key of each debug snapshot.
     */
    public enum LogEvent {
        REPORT_CONN_ISSUE_START,
        WIFI_UI_SPEED_TEST_START,
        INTERNET_UI_SPEED_TEST_START,
        ALARM_RECEIVER_START,
        BACKUP_WORKER_START,
        CONFIG_WORKER_START,
        PASSIVE_WORKER_START,
        PASSIVE_SERVICE_START,
        LOG_S_SENT_RESULT,
        LOG_S_SENT_RESULT_FROM_DB,
        LOG_C_SENT_RESULT,
        LOG_C_SENT_RESULT_FROM_DB,
        LOG_PM_SENT_RESULT_FROM_DB,
        LOG_W_SENT_RESULT,
        LOG_W_BACKUP_RESULT,
        LOG_C_BACKUP_RESULT,
        LOG_S_BACKUP_RESULT,
        LOG_PM_BACKUP_RESULT,
        PASSIVE_SERVICE_ON_DESTROY,
        FCM_CMD_RECEIVED,
        INIT_SDK,
        GEOFENCE_REQUEST_START_CONFIG_WORKER,
        GEOFENCE_ON_RECEIVE_EVENT
    }

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static DebugLogger instance = null;
    /**
     * Loaded once by checkConfigPermissions and then reused; buildDeviceJson reads its debug
     * settings without reloading.
     */
    private Config config;
    /**
     * Obtained from AppDatabase.getInstance on first use by logEvent, getCounters or addCounter.
     */
    private AppDatabase database;
    private Gson gson;

    private DebugLogger() {
    }

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each creating an instance.
     */
    public static DebugLogger getInstance() {
        if (instance == null) {
            synchronized (DebugLogger.class) {
                if (instance == null) {
                    instance = new DebugLogger();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true only when the post produced a result with status 200; a thrown exception leaves
     * the result null, and that or any other status, such as 201 or 500, gives false.
     */
    public static boolean sendDebugLog(String jsonData) {
        boolean recordSaved = false;
        HttpResult httpResult = null;
        try {
            httpResult = HttpJsonClient.postJson("https://logger.example/logDbg", jsonData);
        } catch (Exception ex) {
        }

        if (httpResult != null && httpResult.getStatusCode() == 200) {
            recordSaved = true;
        }

        return recordSaved;
    }

    // Debug logging is enabled only when a configured debug command targets this app and device.
    private boolean checkConfigPermissions(Context context) {
        try {
            // Config is cached only once a load returns non-null, so a null load is retried on the
            // next call.
            if (config == null)
                config = ProbeManager.loadConfig(context, null);

            // Each link of the chain is checked so a config without settings, a debug section or a
            // command list yields false instead of throwing.
            if (config != null && config.getSettings() != null && config.getSettings().getDebug() != null && config.getSettings().getDebug().getDebugCommands() != null) {
                for (DebugCmd cmd : config.getSettings().getDebug().getDebugCommands()) {
                    // Returns on the first command that both targets this app and matches the
                    // device's unique id; an empty list gives false.
                    if (cmd.isForThisApp(context) && cmd.matchesUniqueId(context)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    public void countEvent(Context context, LogEvent event) {
        // Same as logEvent with no extra message, so the snapshot gets no "message" key.
        logEvent(context, event, null);
    }

    public void logEvent(Context context, LogEvent event, String additionalMsg) {
        // A null context returns at once, before any thread is started.
        if (context == null)
            return;

        // Each call starts its own thread, so config loading, device probing and the insert stay
        // off the caller's thread; separate calls run in no set order.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked first so nothing is built or stored when no debug command applies; a
                // true result also means config, its settings and its debug section are non-null,
                // which buildDeviceJson relies on when it reads the unique-id setting.
                if (!checkConfigPermissions(context)) {
                    return;
                }

                if (database == null) {
                    database = AppDatabase.getInstance(context);
                }

                // The JSON string is passed through CoreHelper.encode before storage, so the row
                // holds the encoded form.
                String json = CoreHelper.encode(buildDeviceJson(context, event, additionalMsg));
                LogEntity entity = new LogEntity();
                entity.timestamp = System.currentTimeMillis();
                entity.type = "logSdkDebug";
                entity.data = json;
                database.logDao().insert(entity);
            }
        });
        thread.start();
    }

    /**
     * Parses the row returned by logDao().getLast() as a DatabaseLogger, or returns a new
     * DatabaseLogger when that call returns null. Unlike addCounter it has no catch, so a database
     * or parse error reaches the caller. Synchronized on the same instance as addCounter, so it
     * never reads between that method's delete and insert.
     */
    public synchronized DatabaseLogger getCounters(Context context) {
        if (gson == null) {
            gson = new Gson();
        }

        if (database == null) {
            database = AppDatabase.getInstance(context);
        }

        LogEntity largestTimestampLogEntity = database.logDao().getLast();
        DatabaseLogger logCounters = new DatabaseLogger();

        if (largestTimestampLogEntity != null) {
            logCounters = gson.fromJson(largestTimestampLogEntity.data, DatabaseLogger.class);
        }
        return logCounters;
    }

    /**
     * Adds one to the counter for the given event type.
     */
    public synchronized void countEvent(Context context, DatabaseLogger.LogEventType event) {
        addCounter(context, event, 1);
    }

    /**
     * Read-modify-write of the stored counters: with dbLogS stored as 5, addCounter(ctx, DB_LOG_S,
     * 3) writes a row whose dbLogS is 8. Synchronized so two increments through this instance
     * cannot both read the old 5 and lose one. Every exception is swallowed.
     */
    public synchronized void addCounter(Context context, DatabaseLogger.LogEventType event, long count) {
        try {
            if (gson == null) {
                gson = new Gson();
            }

            if (database == null) {
                database = AppDatabase.getInstance(context);
            }

            LogEntity largestTimestampLogEntity = database.logDao().getLast();
            DatabaseLogger logCounters = new DatabaseLogger();

            if (largestTimestampLogEntity != null) {
                logCounters = gson.fromJson(largestTimestampLogEntity.data, DatabaseLogger.class);
            }

            // Only the field of the matched case changes; an event matched by no case still
            // rewrites the row with unchanged values, and a null event throws inside the try and
            // is ignored.
            switch (event) {
                case DB_LOG_S:
                    logCounters.setDbLogS(logCounters.getDbLogS() + count);
                    break;
                case DB_LOG_PM:
                    logCounters.setDbLogPm(logCounters.getDbLogPm() + count);
                    break;
                case DB_LOG_C:
                    logCounters.setDbLogC(logCounters.getDbLogC() + count);
                    break;
                case SENT_LOG_S:
                    logCounters.setSentLogS(logCounters.getSentLogS() + count);
                    break;
                case SENT_LOG_PM:
                    logCounters.setSentLogPm(logCounters.getSentLogPm() + count);
                    break;
                case SENT_LOG_C:
                    logCounters.setSentLogC(logCounters.getSentLogC() + count);
                    break;
                case DB_CLEAR_LOG_S:
                    logCounters.setDbClearLogS(logCounters.getDbClearLogS() + count);
                    break;
                case DB_CLEAR_LOG_C:
                    logCounters.setDbClearLogC(logCounters.getDbClearLogC() + count);
                    break;
                case DB_CLEAR_LOG_PM:
                    logCounters.setDbClearLogPm(logCounters.getDbClearLogPm() + count);
                    break;
            }

            LogEntity entity = new LogEntity();
            entity.timestamp = System.currentTimeMillis();
            entity.type = "debugCounters";
            entity.data = gson.toJson(logCounters);
            // All rows of this type are deleted before the insert, so the new row is the only
            // counter row left.
            database.logDao().deleteAll(entity.type);
            database.logDao().insert(entity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a one-level JSON snapshot of the device; any exception stops the remaining puts and
     * the keys added so far are returned, at worst "{}". It is synchronized on the same instance
     * as getCounters, which it calls; Java monitors are reentrant, so that nested call does not
     * block.
     */
    private synchronized String buildDeviceJson(Context context, LogEvent event, String additionalMsg) {
        JSONObject json = new JSONObject();
        try {

            // True only when both fine and coarse location are granted.
            boolean fgLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // Stays null below Android 10 (API 29), where background location is not a separate
            // permission, and the key is then left out of the JSON.
            Boolean bgLocation = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                bgLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            }

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isLocationService = LocationManagerCompat.isLocationEnabled(locationManager);

            String packageName = context.getApplicationContext().getPackageName();
            String deviceInfo = Build.MANUFACTURER + "|" + Build.MODEL;
            String networkOperator = AppInfo.getNetworkOperator(context);
            String simOperator = null;
            String sentCountersStr = null;
            String dbCountersStr = null;
            String dbClearCountersStr = null;

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                simOperator = telephonyManager.getSimOperator();
            }

            // Counter summaries come from the same stored row that addCounter maintains.
            DatabaseLogger dbLogger = getCounters(context);
            if (dbLogger != null) {
                sentCountersStr = dbLogger.getSentCountersStr();
                dbCountersStr = dbLogger.getDbCountersStr();
                dbClearCountersStr = dbLogger.getDbClearCountersStr();
            }

            Integer wifiLinkSpeed = CacheStatusLog.getWifiLinkSpeed(context);
            Boolean isCharging = SdkUtils.isCharging(context);
            boolean isConnectedWifi = SdkUtils.isWifiConnected(context);
            String uniqueId = "-";

            // The configured GDPR mode decides whether the unique id may be reported
            String strGdpr = config.getSettings().getDebug().getSendUniqueID();
            // A missing or empty setting falls back to "gdpr", and lowercasing lets values such as
            // "YES" match; any other value leaves uniqueId as "-".
            if (strGdpr == null || strGdpr.isEmpty()) {
                strGdpr = "gdpr";
            }
            strGdpr = strGdpr.toLowerCase();

            if (strGdpr.contentEquals("yes")) {
                uniqueId = UniqueIdProvider.getInstance(context).getUniqueId();
            } else if (strGdpr.contentEquals("no")) {
                uniqueId = "NONE";
            } else if (strGdpr.contentEquals("gdpr")) {
                // In gdpr mode the id is withheld only when EuCountryChecker reports an EU
                // country.
                if (EuCountryChecker.isEuCountry(context)) {
                    uniqueId = "NONE";
                } else {
                    uniqueId = UniqueIdProvider.getInstance(context).getUniqueId();
                }
            }

            List<CellInfo> cellInfoList = Cell.getCellInfos(context);
            Cell servingCellInfo = Cell.getServingCell(cellInfoList);
            Cell.logCellInfos(cellInfoList);
            String activeNetworkStr = SdkUtils.getCellularType(servingCellInfo, context);

            // Wi-Fi takes precedence: when connected, the cellular type found above is replaced by
            // "WIFI".
            if (SdkUtils.isWifiConnected(context)) {
                activeNetworkStr = "WIFI";
            }

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            // If the service is unavailable, mi keeps its default field values, which are still
            // written below.
            if (activityManager != null) {
                activityManager.getMemoryInfo(mi);
            }

            int batteryLevel = SdkUtils.getBatteryLevel(context);

            // Fixed pattern and Locale.US keep the local time string (day/month/year, 24-hour
            // clock) the same shape on every device locale.
            DateFormat dFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

            json.put("action", event);
            if (additionalMsg != null && !additionalMsg.isEmpty()) {
                json.put("message", additionalMsg);
            }
            json.put("deviceInfo", deviceInfo);
            json.put("buildId", Build.ID);
            json.put("batteryLevel", batteryLevel);
            // Joins a fixed SDK build string with the host app's version, separated by "|".
            json.put("version", "4.2.118-demo-2|" + AppInfo.getAppVersion(context));
            json.put("versionOS", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
            json.put("timestamp", System.currentTimeMillis());
            json.put("localDateTime", dFormat.format(new Date()));
            json.put("packageName", packageName);
            json.put("isRoaming", SdkUtils.isRoaming(context));
            json.put("activeConnection", activeNetworkStr);
            json.put("isCharging", isCharging);
            json.put("isConnectedWifi", isConnectedWifi);
            json.put("wifiLinkSpeedVal", wifiLinkSpeed);
            // JSONObject.put with a null value removes the key, so a null operator, SIM operator
            // or counter string is simply absent from the output.
            json.put("networkOperator", networkOperator);
            json.put("simOperator", simOperator);
            json.put("uniqueID", uniqueId);
            json.put("sentCountersStr", sentCountersStr);
            json.put("dbCountersStr", dbCountersStr);
            json.put("dbClearCountersStr", dbClearCountersStr);

            // The memory keys have their own try, so a failure here does not stop the permission
            // and cell keys that follow.
            try {
                json.put("totalMem", mi.totalMem);
                json.put("availMem", mi.availMem);
                json.put("lowMemory", mi.lowMemory);
                json.put("threshold", mi.threshold);
            } catch (Exception ex) {
            }

            json.put("fgLocationPerm", fgLocation);
            if (bgLocation != null) {
                json.put("bgLocationPerm", bgLocation);
            }
            json.put("locationService", isLocationService);

            if (servingCellInfo != null) {
                // The serving cell is added as a nested value only when one was found.
                json.put("servingCell", servingCellInfo.toJson(true));
            }

        } catch (Exception ex) {
        }
        return json.toString();
    }

}
