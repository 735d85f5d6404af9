/** Stand-in for the Google Maps Android API's LatLng (not available here): a latitude/longitude pair. */
package com.google.android.gms.maps.model;

public class LatLng {
    /** Latitude. */
    public final double a;
    /** Longitude. */
    public final double b;

    public LatLng(double latitude, double longitude) {
        this.a = latitude;
        this.b = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + a + "," + b + ")";
    }
}
