/** Stand-in for the Google Maps Android API's TileOverlayOptions (not available here): keeps the provider. */
package com.google.android.gms.maps.model;

public class TileOverlayOptions {
    public TileProvider provider;

    public TileOverlayOptions tileProvider(TileProvider provider) {
        this.provider = provider;
        return this;
    }
}
