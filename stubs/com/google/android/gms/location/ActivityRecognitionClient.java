// Stand-in for Play services' activity recognition client: keeps the registered PendingIntents (no motion sensor here).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class ActivityRecognitionClient {

    static final Map<PendingIntent, ActivityTransitionRequest> registered = new HashMap<>();

    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent intent) {
        synchronized (registered) {
            registered.put(intent, request);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityTransitionUpdates(PendingIntent intent) {
        synchronized (registered) {
            registered.remove(intent);
        }
        return Tasks.forResult(null);
    }
}
