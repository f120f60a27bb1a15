/*
 * Keeps two geofences around the device, registered with Play services geofencing under fixed
 * request IDs and delivered to GeofenceBroadcastReceiver through one shared PendingIntent: a 100
 * km "BigArea" circle placed once and a small "MainArea" circle placed again for each location.
 * Each MainArea centre is snapped to a 100 m grid anchored at the first stored primary location,
 * so nearby fixes reuse the same grid point. Successful registrations save the centres as JSON
 * LocationRecords in UniqueIdProvider, and a stored BigArea record stops that fence from being
 * added again. geofencingClient must be set by initBigAreaGeofence, startLocationTracking or
 * onLocationChanged before any fence is added.
 */
package com.bradania.android.sdk.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.bradania.android.sdk.BroadcastReceivers.GeofenceBroadcastReceiver;
import com.bradania.android.sdk.model.LocationRecord;
import com.bradania.android.sdk.utils.UniqueIdProvider;

public class GeofenceManager {

    GeofencingClient geofencingClient;
    PendingIntent geofencePendingIntent = null;

    Context appContext;
    Gson gson;

    /**
     * About 70.7 m, which is half the diagonal of a 100 m grid cell, so the circle around a grid
     * point reaches the corners of that cell.
     */
    public static final float gridDiagonalMeters = (float)(Math.sqrt(2) * 50);

    public GeofenceManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.gson = new Gson();
    }

    private void onLocationRecorded(UniqueIdProvider p, LocationRecord rec) {

    }

    private void storeLocation(android.location.Location loc){
        UniqueIdProvider p = UniqueIdProvider.getInstance(appContext);
        LocationRecord rec = LocationRecord.fromLocation(loc);
        // The primary location is written only once and then anchors the grid in
        // addMainAreaGeofence, while the last location is overwritten every time.
        if(p.getPrimaryLocation() == null)
            p.setPrimaryLocation(gson.toJson(rec));
        p.setLastLocation(gson.toJson(rec));
        onLocationRecorded(p, rec);
    }

    private void storeBigAreaLocation(android.location.Location loc){
        UniqueIdProvider p = UniqueIdProvider.getInstance(appContext);
        LocationRecord rec = LocationRecord.fromLocation(loc);
        p.setBigAreaLocation(gson.toJson(rec));
    }

    LocationTracker locationTracker = null;
    /**
     * One tracker is reused per manager, and the callback relies on geofencingClient already being
     * set by startLocationTracking.
     */
    private void requestLocationUpdates(){
        if(locationTracker == null){
            locationTracker = new LocationTracker(appContext);
        }
        locationTracker.requestLocationWith(new LocationTracker.LocationReceiver() {
            @Override
            public void onLocationReceived(Location location) {
                if(location != null) {
                    addMainAreaGeofence(location);
                    // The BigArea fence is added only while no centre is stored, so it stays fixed
                    // once it has been saved.
                    if(getBigAreaLocation() == null){
                        addBigAreaGeofence(location);
                    }
                }
            }
        });
    }

    private void addMainAreaGeofence(Location location) {
        try {
            String lastPrimaryLoc = UniqueIdProvider.getInstance(appContext).getPrimaryLocation();
            // Without a stored primary location the raw location is used, and the success callback
            // then stores it as the first primary location.
            if(lastPrimaryLoc != null){
                // snap the current location onto a 100 meter grid anchored at the stored primary location

                // get the last primary location
                Location lastLocation = gson.fromJson(lastPrimaryLoc, LocationRecord.class).toLocation();

                // get number of meters between stored and current location
                long[] latlongDiff = ProbeManager.metersBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), location.getLatitude(), location.getLongitude());

                // get which direction position changed, and if negative make a positive number for calculations...the direction is important
                boolean latWasNegative = latlongDiff[0] < 0;
                boolean longWasNegative = latlongDiff[1] < 0;
                latlongDiff[0] = Math.abs(latlongDiff[0]);
                latlongDiff[1] = Math.abs(latlongDiff[1]);

                // add 50 meters so the division below rounds to the nearest grid step
                latlongDiff[0] += 50;
                latlongDiff[1] += 50;

                // put back negativity
                if(latWasNegative) {
                    latlongDiff[0] *= -1;
                }

                if(longWasNegative) {
                    latlongDiff[1] *= -1;
                }

                // number of grid steps from the stored location
                int latMultiplier = (int) (latlongDiff[0] / 100);
                int longMultiplier = (int) (latlongDiff[1] / 100);

                // move the location onto the grid point
                double[] newLatLong = ProbeManager.offsetLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), latMultiplier * 100, longMultiplier * 100);
                // The caller's Location object is changed in place, so the snapped point is what
                // the fence is built on and what storeLocation saves.
                location.setLatitude(newLatLong[0]);
                location.setLongitude(newLatLong[1]);
            }
            // Reusing the "MainArea" request ID replaces the main fence registered earlier instead
            // of adding another. Failures from the task and exceptions thrown here are dropped,
            // and nothing is stored.
            geofencingClient
                    .addGeofences(buildRequest(buildGeofence(location, gridDiagonalMeters, "MainArea")), getGeofenceIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        public void onSuccess(Void avoid) {
                            storeLocation(location);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                public void onFailure(Exception e) {

                }
            });
        } catch (Exception e){
        }
    }

    public void initBigAreaGeofence(final android.location.Location location) {
        geofencingClient = LocationServices.getGeofencingClient(appContext);
        // Sets the client first because addBigAreaGeofence uses it directly.
        addBigAreaGeofence(location);
    }

    public void startLocationTracking(){
        geofencingClient = LocationServices.getGeofencingClient(appContext);
        requestLocationUpdates();
    }

    public android.location.Location getBigAreaLocation() {
        String bigAreaJson = UniqueIdProvider.getInstance(appContext).getBigAreaLocation();
        if (bigAreaJson == null) {
            return null;
        } else {
            LocationRecord rec = gson.fromJson(bigAreaJson, LocationRecord.class);
            return rec.toLocation();
        }
    }

    private void addBigAreaGeofence(final Location location){
        // The 100000 m (100 km) radius matches the threshold in isWithinBigArea, and the centre is
        // saved only after Play services accepts the fence.
        geofencingClient
                .addGeofences(buildRequest(buildGeofence(location,100000.0f,"BigArea")), getGeofenceIntent())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    public void onSuccess(Void avoid) {
                        storeBigAreaLocation(location);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            public void onFailure(Exception e) {

            }
        });
    }

    public void onLocationChanged(Location location) {
        if(location == null){
            // A null location starts a location request instead, and its callback adds the fences
            // once a fix arrives.
            startLocationTracking();
            return;
        }
        geofencingClient = LocationServices.getGeofencingClient(appContext);
        // BigArea is added first, then MainArea, and both use the client set on the line above.
        if(getBigAreaLocation() == null){
            addBigAreaGeofence(location);
        }
        addMainAreaGeofence(location);
    }

    private GeofencingRequest buildRequest(Geofence geofence) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofence(geofence);
        return builder.build();
    }

    private Geofence buildGeofence(Location location, float radius, String requestID) {
        // Builds a circle of the given radius that reports enter, exit and dwell. Alerts may be
        // batched by up to 5 s, and dwell fires after 3 minutes (180000 ms) inside the circle. The
        // fence has no expiry of its own.
        return new Geofence.Builder()
                .setRequestId(requestID)
                .setCircularRegion(location.getLatitude(), location.getLongitude(), radius)
                .setNotificationResponsiveness(5000)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)
                .setLoiteringDelay(1000 * 60 * 3)
                .build();
    }

    public boolean isWithinBigArea(Context context, Location newLocation) {
        String bigAreaJson = UniqueIdProvider.getInstance(context).getBigAreaLocation();
        if(bigAreaJson == null || newLocation == null)
            return false;

        if(context == null)
            return false;

        Location bigAreaCentre = new Gson().fromJson(bigAreaJson, LocationRecord.class).toLocation();
        float[] distance = new float[3];
        // The distance in meters goes into distance[0]; the other slots receive bearings, which
        // are not read here.
        Location.distanceBetween(newLocation.getLatitude(),
                newLocation.getLongitude(),
                bigAreaCentre.getLatitude(),
                bigAreaCentre.getLongitude(),
                distance);

        // Inside means strictly less than the 100 km BigArea radius, so a location exactly 100000
        // m away counts as outside.
        if(distance[0] < 100000.0f){
            return true;
        }
        return false;
    }

    // Create a PendingIntent that triggers GeofenceBroadcastReceiver when a geofence transition occurs
    private PendingIntent getGeofenceIntent() {
        // Cached so every geofence shares one PendingIntent, with request code 0,
        // FLAG_UPDATE_CURRENT and FLAG_MUTABLE (the geofence extras are filled in when sent).
        if (geofencePendingIntent != null)
            return geofencePendingIntent;

        // An explicit intent that targets the receiver class inside this app.
        Intent intent = new Intent(appContext, GeofenceBroadcastReceiver.class);
        geofencePendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return geofencePendingIntent;
    }
}
