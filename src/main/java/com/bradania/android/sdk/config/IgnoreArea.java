/*
 * Circle read from JSON by Gson, given as a center latitude and longitude and a radius. Missing
 * keys leave the values at zero. Job keeps a list of these.
 */
package com.bradania.android.sdk.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IgnoreArea {

    @SerializedName("latitude")
    @Expose
    private double latitude;
    @SerializedName("longitude")
    @Expose
    private double longitude;
    @SerializedName("radius")
    @Expose
    private long radius;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getRadius() {
        return radius;
    }

}
