/*
 * Holds latitude, longitude and accuracy as floats for request bodies. The context constructor
 * fills them from the last fix the passive provider knows. Without a fix or without permission the
 * fields stay zero.
 */
package com.bradania.android.sdk.Public.Model;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

/**
 * The user's position as the server-list and results APIs take it.
 */
public class Location {
    public float Latitude;
    public float Longitude;
    public float Accuracy;

    /**
     * The last position Android knows (passive provider), or zeros without a fix or permission.
     */
    public Location(Context context) {
        // Without fine-location permission all three fields stay 0, so 0,0 here means unknown
        // rather than a real position.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Reads a cached fix only and never requests a new one; a null LocationManager or no
        // cached fix leaves all fields at zero.
        android.location.Location last = lm == null ? null : lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (last != null) {
            // The doubles are narrowed to float, which keeps about seven significant digits.
            Latitude = (float) last.getLatitude();
            Longitude = (float) last.getLongitude();
            Accuracy = last.getAccuracy();
        }
    }

    /**
     * The context argument is not used; the values are taken as given.
     */
    public Location(Context context, float latitude, float longitude, float accuracy) {
        Latitude = latitude;
        Longitude = longitude;
        Accuracy = accuracy;
    }
}
