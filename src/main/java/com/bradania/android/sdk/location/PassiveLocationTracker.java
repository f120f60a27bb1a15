/*
 * Takes fused location updates, every 10 s and as often as every 1 s, at high accuracy, on the
 * main looper. Each fix is kept as the current location, written to LocationStore and passed to
 * the one listener. The static helpers check permission and whether location is switched on, read
 * the stored fix, and turn a Location into JSON. requestLocation must be called before any fix
 * arrives, and stopUpdates stops the feed.
 */
package com.bradania.android.sdk.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import org.json.JSONObject;

/**
 * The passive service's live location feed: fused location updates handed to one listener, each
 * fix also stored as the last known location.
 */
public class PassiveLocationTracker {

    public interface OnLocationFoundListener {
        void onLocationFound(Location location, boolean activeTest);
    }

    /**
     * Two minutes: a fix 90 s old is fresh and one 121 s old is not.
     */
    private static final long FRESH_MILLIS = 2 * 60 * 1000;

    private final Context appContext;
    private OnLocationFoundListener listener;
    private Location currentLocation;
    private FusedLocationProviderClient client;

    /**
     * Runs on the main looper given in requestLocation, so currentLocation is set and the fix is
     * stored on the main thread.
     */
    private final LocationCallback callback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // getLastLocation is the newest fix of the batch; the older fixes in the batch are
            // dropped.
            Location location = locationResult.getLastLocation();
            if (location == null) {
                return;
            }
            currentLocation = location;
            LocationStore.storeLocation(appContext, location);
            // The listener is read once into a local, so a setListener(null) from another thread
            // between the check and the call cannot cause a NullPointerException.
            OnLocationFoundListener l = listener;
            if (l != null) {
                // false marks fixes that come from this passive feed.
                l.onLocationFound(location, false);
            }
        }
    };

    public PassiveLocationTracker(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static boolean hasLocationPermission(Context context) {
        // Either fine or coarse permission is enough.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as location switched off.
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }

    /** The last stored fix, its provider marked "_DB", or null. */
    public static Location getStoredLocation(Context context) {
        return LocationStore.getStoredLocation(context);
    }

    /** Latitude, Longitude, Accuracy, Provider, Time (and Altitude, Speed when known); null for no location. */
    public static JSONObject locationToJson(Location location) {
        if (location == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        // put throws for NaN or infinite numbers; such a failure is dropped, and the fields added
        // so far are still returned.
        try {
            json.put("Latitude", location.getLatitude());
            json.put("Longitude", location.getLongitude());
            json.put("Accuracy", location.getAccuracy());
            json.put("Provider", location.getProvider());
            json.put("Time", location.getTime());
            if (location.hasAltitude()) {
                json.put("Altitude", location.getAltitude());
            }
            if (location.hasSpeed()) {
                json.put("Speed", location.getSpeed());
            }
        } catch (Exception ignored) {
        }
        return json;
    }

    public Location getLocation() {
        return currentLocation;
    }

    public boolean isLocationFresh(Location location) {
        // Uses the fix's wall-clock time, so a change to the device clock shifts the result.
        return location != null && System.currentTimeMillis() - location.getTime() < FRESH_MILLIS;
    }

    public void setListener(OnLocationFoundListener listener) {
        this.listener = listener;
    }

    /** Starts live updates; false when location may not be used. */
    @SuppressLint("MissingPermission")
    public boolean requestLocation() {
        if (!hasLocationPermission(appContext)) {
            return false;
        }
        // The client is made once and reused, so stopUpdates removes the callback from the same
        // client it was registered with.
        if (client == null) {
            client = LocationServices.getFusedLocationProviderClient(appContext);
        }
        LocationRequest request = new LocationRequest()
                .setInterval(10000)
                .setFastestInterval(1000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        client.requestLocationUpdates(request, callback, Looper.getMainLooper());
        return true;
    }

    public void stopUpdates() {
        // Before the first requestLocation the client is null and nothing happens.
        if (client != null) {
            client.removeLocationUpdates(callback);
        }
    }
}
