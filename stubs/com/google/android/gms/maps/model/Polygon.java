/** Stand-in for the Google Maps Android API's Polygon (not available here): keeps what its options held, z-index and removal. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polygon {
    public final List<LatLng> points;
    public final int strokeColor;
    public final int fillColor;
    public final float strokeWidth;
    public float zIndex;
    public boolean removed = false;

    public Polygon(PolygonOptions options) {
        points = new ArrayList<LatLng>(options.points);
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        strokeWidth = options.strokeWidth;
    }

    public void remove() {
        removed = true;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }
}
