/** Stand-in for the Google Maps Android API's CameraPosition (not available here): target and zoom. */
package com.google.android.gms.maps.model;

public class CameraPosition {
    /** Target. */
    public final LatLng a;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.a = target;
        this.zoom = zoom;
    }
}
