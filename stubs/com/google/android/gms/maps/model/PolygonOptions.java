/** Stand-in for the Google Maps Android API's PolygonOptions (not available here): keeps points, colours and width. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolygonOptions {
    public final List<LatLng> points = new ArrayList<LatLng>();
    public int strokeColor;
    public int fillColor;
    public float strokeWidth;

    /** Adds the points. */
    public PolygonOptions a(List<LatLng> points) {
        this.points.addAll(points);
        return this;
    }

    /** Stroke colour. */
    public PolygonOptions a(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    /** Fill colour. */
    public PolygonOptions b(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    /** Stroke width. */
    public PolygonOptions a(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }
}
