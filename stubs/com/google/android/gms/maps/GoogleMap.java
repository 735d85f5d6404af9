/** Stand-in for the Google Maps Android API's GoogleMap (not available here): keeps what the app hands it; no renderer. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0f);
    public int mapType = MAP_TYPE_NORMAL;
    public boolean myLocationEnabled = false;
    public final List<TileOverlay> overlays = new ArrayList<TileOverlay>();
    public final List<Polygon> polygons = new ArrayList<Polygon>();
    public OnMapClickListener clickListener;

    public GoogleMap() {}

    /** Adds the overlay and asks its provider once, on a new thread, for the tile under the camera target. */
    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        final TileOverlay overlay = new TileOverlay(options.provider);
        overlays.add(overlay);
        final int zoom = (int) camera.zoom;
        final int x = tileX(camera.target.longitude, zoom);
        final int y = tileY(camera.target.latitude, zoom);
        final TileProvider provider = overlay.provider;
        new Thread(new Runnable() {
            public void run() {
                overlay.tile = provider.getTile(x, y, zoom);
            }
        }).start();
        return overlay;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon p = new Polygon(options);
        polygons.add(p);
        return p;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, update.zoom);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    /** Web-Mercator tile column for a longitude, kept inside the grid. */
    static int tileX(double lng, int zoom) {
        int n = 1 << zoom;
        int x = (int) Math.floor((lng + 180.0) / 360.0 * n);
        return Math.max(0, Math.min(n - 1, x));
    }

    /** Web-Mercator tile row for a latitude (clamped to the Mercator limit), kept inside the grid. */
    static int tileY(double lat, int zoom) {
        int n = 1 << zoom;
        double latRad = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat)));
        int y = (int) Math.floor((1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * n);
        return Math.max(0, Math.min(n - 1, y));
    }
}
