/** Stand-in for the Google Maps Android API's TileProvider (not available here). */
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
