/** Stand-in for the Google Maps Android API's TileOverlay (not available here): records visibility, removal and the one tile fetched. */
package com.google.android.gms.maps.model;

public class TileOverlay {
    public final TileProvider provider;
    public boolean visible = true;
    public boolean removed = false;
    /** The tile the provider returned (null until the fetch ends, or if it returned null). */
    public volatile Tile tile;

    public TileOverlay(TileProvider provider) {
        this.provider = provider;
    }

    public void remove() {
        removed = true;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
