/*
 * Plain geofence value with an id, a center given as latitude and longitude, and a radius. Fields
 * are set only by the four-argument constructor; the no-argument one leaves them at null and zero.
 */
package com.bradania.android.sdk.config;

public class ExGeofence {
    private String id;
    private double latitude;
    private double longitude;
    private long radius;

    public ExGeofence() {}

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getRadius() {
        return radius;
    }

    @Override
    public String toString() {
        // Prints the coordinates under the shorter keys lat and lon.
        return "ExGeofence{" +
                "id='" + id + '\'' +
                ", lat=" + latitude +
                ", lon=" + longitude +
                ", radius=" + radius +
                '}';
    }

    public ExGeofence(String id, double latitude, double longitude, long radius) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }
}
