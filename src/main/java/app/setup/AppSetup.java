package app.setup;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Starts the measurement SDK inside the app: enqueues its PassiveWorker through WorkManager, once
 * (unique periodic work, every 15 minutes, the worker's own minimum gap).
 */
public final class AppSetup {

    public static final String PASSIVE_WORK_NAME = "PassiveWorker";

    private AppSetup() {
    }

    public static void initialize(Context context) {
        Class<? extends ListenableWorker> worker;
        try {
            worker = Class.forName("com.bradania.android.sdk.Workers.PassiveWorker").asSubclass(ListenableWorker.class);
        } catch (ClassNotFoundException e) {
            return;
        }
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(worker, 15, TimeUnit.MINUTES).build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork(PASSIVE_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
