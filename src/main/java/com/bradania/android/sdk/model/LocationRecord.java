/*
 * Flat copy of a Location that Gson can serialise, built with fromLocation and turned back with
 * toLocation. Only provider, latitude, longitude, accuracy and time survive the round trip; speed,
 * altitude, bearing and extras come back unset.
 */
package com.bradania.android.sdk.model;

import android.location.Location;

/**
 * A location as stored in preferences and passed to the worker as JSON (Gson).
 */
public class LocationRecord {

    String provider;
    double latitude;
    double longitude;
    float accuracy;
    long time;

    /**
     * location must not be null; a null argument throws a NullPointerException at the first
     * getter.
     */
    public static LocationRecord fromLocation(Location location) {
        LocationRecord rec = new LocationRecord();
        rec.provider = location.getProvider();
        rec.latitude = location.getLatitude();
        rec.longitude = location.getLongitude();
        rec.accuracy = location.getAccuracy();
        rec.time = location.getTime();
        return rec;
    }

    public Location toLocation() {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }
}
