package app.setup;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;

import com.bradania.android.sdk.Workers.PassiveWorker;
import com.bradania.android.sdk.location.GeofenceManager;

import java.util.concurrent.TimeUnit;

/**
 * Starts the measurement SDK inside the app: enqueues its PassiveWorker through WorkManager, once
 * (unique periodic work, every 15 minutes, the worker's own minimum gap), and places the geofences
 * around the device whose exit starts a session at the new place.
 */
public final class AppSetup {

    public static final String PASSIVE_WORK_NAME = "PassiveWorker";

    private AppSetup() {
    }

    public static void initialize(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(PassiveWorker.class, 15, TimeUnit.MINUTES).build();
        PassiveWorker.getWorkManager(context)
                .enqueueUniquePeriodicWork(PASSIVE_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
        new GeofenceManager(context).startLocationTracking();
    }
}
