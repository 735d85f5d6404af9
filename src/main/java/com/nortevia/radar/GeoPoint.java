/*
 * Holds a latitude and longitude pair in public fields that callers may change.
 */
package com.nortevia.radar;

public class GeoPoint {
    public double latitude;
    public double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

}
