/*
 * Receives geofencing events and drops any that are missing or carry an error. Every valid
 * transition is logged, but only an exit that has a triggering location goes further. For such an
 * exit it queues one forced PassiveWorker run that carries the location as JSON, then hands the
 * same location to GeofenceManager.
 */
package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;

import com.bradania.android.sdk.Workers.PassiveWorker;
import com.bradania.android.sdk.location.GeofenceManager;
import com.bradania.android.sdk.model.LocationRecord;
import com.bradania.android.sdk.utils.SdkUtils;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.Gson;

/**
 * Geofence transitions of GeofenceManager's areas. Leaving an area starts a forced passive
 * session at the new place (the worker gets the location) and moves the geofences there.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    /**
     * Unique work name: with ExistingWorkPolicy.KEEP, another exit that arrives while a run under
     * this name is still pending or running is dropped, not queued.
     */
    public static final String FORCED_WORK_NAME = "PassiveWorkerGeofence";

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            return;
        }
        int transition = event.getGeofenceTransition();
        // Logs enter and dwell transitions as well, because this runs before the exit filter
        // below.
        SdkUtils.logEvent(context, "Geofence_transition_" + transition);
        Location location = event.getTriggeringLocation();
        if (transition != Geofence.GEOFENCE_TRANSITION_EXIT || location == null) {
            return;
        }
        // WorkManager Data holds only primitives and strings, so the location goes in as Gson JSON
        // of a LocationRecord.
        Data input = new Data.Builder()
                .putBoolean("IS_FORCE_KEY", true)
                .putString("LOCATION_KEY", new Gson().toJson(LocationRecord.fromLocation(location)))
                .build();
        PassiveWorker.getWorkManager(context).enqueueUniqueWork(FORCED_WORK_NAME, ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(PassiveWorker.class).setInputData(input).build());
        // Runs after the work is queued, on the receiver's thread, so the worker's input does not
        // depend on it.
        new GeofenceManager(context).onLocationChanged(location);
    }
}
