// Stand-in for Play services' geofencing: watches Android's LocationManager and sends the PendingIntent on enter/exit.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class GeofencingClient {

    /** Geofences by request id (a new one with the same id replaces the old), their intent and inside state. */
    private static final Map<String, Object[]> fences = new LinkedHashMap<>();
    private static LocationListener listener;

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        synchronized (fences) {
            for (Geofence g : request.getGeofences()) {
                fences.put(g.getRequestId(), new Object[]{g, intent, null});
            }
            if (listener == null) {
                listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        check(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    try {
                        manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }
        // Always resolves successfully, even when neither provider could be registered; Play
        // services fails the task instead, for example when location is off.
        return Tasks.forResult(null);
    }

    private void check(Location location) {
        synchronized (fences) {
            for (Object[] f : fences.values()) {
                Geofence g = (Geofence) f[0];
                float[] d = new float[1];
                Location.distanceBetween(g.latitude, g.longitude, location.getLatitude(), location.getLongitude(), d);
                boolean inside = d[0] <= g.radius;
                Boolean was = (Boolean) f[2];
                f[2] = inside;
                int transition;
                // Only ENTER and EXIT are ever sent, and the first fix that lands inside a fence
                // counts as ENTER; Play services also reports DWELL transitions.
                if (inside && (was == null || !was)) {
                    transition = Geofence.GEOFENCE_TRANSITION_ENTER;
                } else if (!inside && was != null && was) {
                    transition = Geofence.GEOFENCE_TRANSITION_EXIT;
                } else {
                    continue;
                }
                if ((g.transitionTypes & transition) == 0) {
                    continue;
                }
                ArrayList<String> ids = new ArrayList<>();
                ids.add(g.getRequestId());
                Intent fillIn = new Intent();
                fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
                fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, ids);
                fillIn.putExtra(GeofencingEvent.EXTRA_LOCATION, location);
                try {
                    ((PendingIntent) f[1]).send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException ignored) {
                }
            }
        }
    }
}
