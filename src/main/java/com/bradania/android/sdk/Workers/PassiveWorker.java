package com.bradania.android.sdk.Workers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.location.CrashHandler;
import com.bradania.android.sdk.location.PassiveLocationTracker;
import com.bradania.android.sdk.location.ProbeManager;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LogEntity;
import com.bradania.android.sdk.core.CoreHelper;
import com.bradania.android.sdk.network.DomainProvider;
import com.bradania.android.sdk.telephony.DatabaseLogger;
import com.bradania.android.sdk.config.Config;
import com.bradania.android.sdk.utils.SdkUtils;
import com.bradania.android.sdk.utils.UniqueIdProvider;
import com.bradania.android.sdk.utils.DebugLogger;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class PassiveWorker extends Worker {

    private static int defaultIntervalSec = 9 * 60;
    private static int chargingIntervalSec = 9 * 60;

    boolean isBound;
    Messenger serviceMessenger = null;
    private Messenger replyMessenger = null;

    /**
     * Keeps the wait loop in doWork running while set
     */
    private volatile boolean isWorking = false;
    private ServiceConnection serviceConnection;
    BroadcastReceiver stateReceiver = null;

    public static int setDefaultIntervalSec(int sec){
        return defaultIntervalSec = sec;
    }

    public static int setChargingIntervalSec(int sec){
        return chargingIntervalSec = sec;
    }

    private void registerStateReceiver() {
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (intent != null && intent.getExtras() != null) {
                        String state = intent.getExtras().getString("state", null);
                        if (state != null) {
                            if (state.contentEquals("PM_CLT")) {
                                long lt = intent.getExtras().getLong("lt", 0);
                                if (lt > 0) {
                                    setDefaultIntervalSec(((int) lt) / 1000);
                                    setChargingIntervalSec(((int) lt) / 1000);
                                    Bundle bundle = new Bundle();
                                    bundle.putLong("serviceLivingTime",lt);
                                    Message message = Message.obtain(null, 6, bundle);
                                    serviceMessenger.send(message);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        // From API 33 an app receiver must say whether it is exported (API 34 throws otherwise).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplicationContext().registerReceiver(stateReceiver, new IntentFilter("com.bradania.android.sdk.STATE"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(stateReceiver, new IntentFilter("com.bradania.android.sdk.STATE"));
        }
    }

    /**
     * The process's WorkManager, started here when nothing has started it yet (the app declares no
     * start-up provider for it).
     */
    public static WorkManager getWorkManager(Context context) {
        Context app = context.getApplicationContext();
        synchronized (PassiveWorker.class) {
            try {
                return WorkManager.getInstance(app);
            } catch (IllegalStateException notStarted) {
                // the app's own process (its package name) runs the work
                WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build());
                return WorkManager.getInstance(app);
            }
        }
    }

    public PassiveWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            registerStateReceiver();
            Context context = getApplicationContext();
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));

            boolean isEnabled = DomainProvider.getInstance(context).isPassiveWorkerEnabled();
            if (!isEnabled) {
                SdkUtils.logEvent(context, "PW_do_work_disabled_feature");
                return Result.success();
            }

            if (!PassiveLocationTracker.hasLocationPermission(context)) {
                return Result.success();
            }

            final boolean isForce = getInputData().getBoolean("IS_FORCE_KEY", false);
            //do not allow to start Passive Worker more then 1 once in 15 minutes
            long lastRunTime = UniqueIdProvider.getInstance(context).getLastRunTime();
            if (!isForce && (System.currentTimeMillis() - lastRunTime < 15 * 60 * 1000)) {
                return Result.success();
            }

            DebugLogger.getInstance().countEvent(getApplicationContext(), DebugLogger.LogEvent.PASSIVE_WORKER_START);

            SdkUtils.logEvent(context, "PW_do_work");

            UniqueIdProvider.getInstance(context).setLastRunTime(System.currentTimeMillis());

            long start = System.currentTimeMillis();

            try {
                {
                    Config config = ProbeManager.loadConfig(context, null);
                    if (config != null && config.getSettings() != null && config.getSettings().getPassiveMeasurement() != null) {
                        defaultIntervalSec = config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTime(context);
                        chargingIntervalSec = config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTimeInCharging(context);
                    }
                }
            } catch (Exception e) {
            }

            long maxExecTime = start + defaultIntervalSec * 1000;

            final String uniqueId = UniqueIdProvider.getInstance(context).getUniqueId();
            final String locationStr = getInputData().getString("LOCATION_KEY");

            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    replyMessenger = new Messenger(new IncomingHandler());
                    serviceMessenger = new Messenger(service);
                    isBound = true;
                    sendStartMessage(uniqueId, isForce, locationStr);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceMessenger = null;
                    isBound = false;
                }
            };

            List<ResolveInfo> list = null;

            Intent intent = new Intent("com.bradania.android.sdk.passive.START_SERVICE");
            // only this app's own services: another app's would get the unique id and location
            intent.setPackage(context.getPackageName());

            {
                final PackageManager packageManager = context.getPackageManager();
                list = packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA);
            }


            ResolveInfo info = null;

            {
                int ver = 0;

                // pick the service with the highest "version" meta-data, else the first one found
                for (ResolveInfo r : list) {
                    if (r.serviceInfo.metaData != null && r.serviceInfo.metaData.containsKey("version")) {
                        if (r.serviceInfo.metaData.getInt("version") > ver) {
                            ver = r.serviceInfo.metaData.getInt("version");
                            info = r;
                        }
                    }
                }
                if (info == null) {
                    for (ResolveInfo r : list) {
                        info = r;
                        break;
                    }
                }

                if (info != null) {
                    ComponentName componentName = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                    intent = new Intent(intent);
                    intent.setComponent(componentName);

                    if (info.serviceInfo.metaData != null && info.serviceInfo.metaData.containsKey("version")) {
                        ver = info.serviceInfo.metaData.getInt("version");
                    }
                }

            }

            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            SdkUtils.wakeDevice(getApplicationContext(), TimeUnit.MINUTES.toMillis(5));
            isWorking = true;

            while (System.currentTimeMillis() <= maxExecTime && isWorking) {
                SdkUtils.sleep(10000);
                Boolean charging = SdkUtils.isCharging(context);
                if (charging != null && charging) {
                    maxExecTime = start + chargingIntervalSec * 1000;
                } else {
                    maxExecTime = start + defaultIntervalSec * 1000;
                }

                sendKeepAlive();
            }

            Bundle bundle = new Bundle();
            bundle.putString("state", "PW_FINISHED");
            SdkUtils.sendStateBroadcast(getApplicationContext(), bundle);
        } catch (Exception e){
        } finally {
            try {
                getApplicationContext().unregisterReceiver(stateReceiver);
            } catch (Exception e) {}
        }

        try {
            getApplicationContext().unbindService(serviceConnection);
        } catch (Exception e) {}

        sendStoredRecords(getApplicationContext());

        UniqueIdProvider.getInstance(getApplicationContext()).setLastRunTime(System.currentTimeMillis());
        return Result.success();
    }

    @Override
    public void onStopped() {
        try {
            getApplicationContext().unregisterReceiver(stateReceiver);
        } catch (Exception e){}

        sendStopMessage();

        try {
            getApplicationContext().unbindService(serviceConnection);

        } catch (Exception e) {
        }
        isBound = false;



        super.onStopped();
    }

    private void sendStopMessage() {
        Message message = Message.obtain(null, 2, 0, 0);
        message.replyTo = replyMessenger;
        try {
            serviceMessenger.send(message);
        } catch (Exception e) {
        }
    }

    private void sendStartMessage(String uniqueId, boolean isForceStart, String locationString) {
        if (!isBound) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("uniqueID", uniqueId);
        bundle.putBoolean("isForceStart", isForceStart);
        bundle.putString("locationStr", locationString);

        Message message = Message.obtain(null, 1, bundle);
        message.replyTo = replyMessenger;
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
        }
    }

    private void sendKeepAlive() {
        if (!isBound) {
            isWorking = false;
            return;
        }
        try {
            Message message = Message.obtain(null, 4);
            message.replyTo = replyMessenger;
            serviceMessenger.send(message);
        } catch (Exception e) {
            isWorking = false;
        }
    }

    public class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 3:
                    break;
                case 4:
                    isWorking = true;
                    break;
            }
        }
    }

    /**
     * Uploads the stored "logPassive" records as one JSON array and deletes them once sent.
     */
    static void sendStoredRecords(Context context) {
        try {
            AppDatabase database = AppDatabase.getInstance(context);
            List<LogEntity> rows = database.logDao().getByType("logPassive");
            if (rows.isEmpty()) {
                return;
            }
            JSONArray array = new JSONArray();
            for (LogEntity row : rows) {
                array.put(new JSONObject(row.data));
            }
            if (sendLogPm(context, array.toString())) {
                database.logDao().delete(rows);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sending passive data to LogPM
     *
     * @param data    passive worker data
     * @return request result
     */
    public static boolean sendLogPm(Context context,final String data) {
        HttpURLConnection conn = null;
        try {
            String defaultUrlBase = DomainProvider.getInstance(context).getBaseUrl();
            String urlBase = ProbeManager.getServerName(context);
            if (urlBase == null) {
                urlBase = defaultUrlBase;
            }
            URL url = new URL(urlBase + "/logPM");

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setChunkedStreamingMode(0);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

            String postData = data.replace("\\\\u", "\\u");
            wr.writeBytes(CoreHelper.encode(postData));
            wr.flush();
            wr.close();

            int resultCode = conn.getResponseCode();
            if (resultCode == 200) {
                DebugLogger.getInstance().countEvent(context, DebugLogger.LogEvent.LOG_PM_SENT_RESULT_FROM_DB);

                try {
                    DebugLogger.getInstance().addCounter(context, DatabaseLogger.LogEventType.SENT_LOG_PM, new JSONArray(data).length());
                } catch (Exception e) {
                }
            }

            SdkUtils.logEvent(context, "BW_SendToLogPM_" + resultCode);
            return resultCode == 200;
        } catch (Exception e) {
            SdkUtils.logEvent(context, "BW_SendToLogPM_error");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }
}
