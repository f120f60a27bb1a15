/*
 * Adds a label to ExGeofence; the inherited toString does not print the label.
 */
package com.bradania.android.sdk.config;

public class ExGeofenceExtended extends ExGeofence {

    private String label;

    public ExGeofenceExtended(String id, double latitude, double longitude, long radius, String label) {
        super(id, latitude, longitude, radius);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
