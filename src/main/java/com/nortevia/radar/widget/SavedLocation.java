/*
 * Holds one saved map location, with its zoom, layer, enabled flag and overlay alpha, and converts
 * it to and from a pipe-separated text form with nine fields, where the last two are "extra".
 */
package com.nortevia.radar.widget;

public class SavedLocation {
    public double latitude = 0;
    public double longitude = 0;
    public String name;
    public int zoom = 6; // default ZOOM
    public int layer = 0; //default layer
    public int enabled = 1;
    public double alpha = 1.0;

    public SavedLocation() { }

    public SavedLocation(double lat, double lng, String nm, int z, int l, int en, double a) {
        latitude = lat;
        longitude = lng;
        name = nm;
        zoom = z;
        layer = l;
        enabled = en;
        alpha = a;
    }

    /**
     * Splitting needs the escaped pipe because split takes a regex. Fewer than seven fields throws
     * ArrayIndexOutOfBoundsException and a bad number throws NumberFormatException. A name must
     * not contain "|", or the fields shift.
     */
    public static SavedLocation parse(String s) {
        SavedLocation loc = new SavedLocation();

        String[] bits = s.split("\\|");

        loc.latitude = Double.parseDouble(bits[0]);
        loc.longitude = Double.parseDouble(bits[1]);
        loc.name = bits[2];
        loc.zoom = Integer.parseInt(bits[3]);
        loc.layer = Integer.parseInt(bits[4]);

        //note, disabled if EQ "0", enabled otherwise
        loc.enabled = (bits[5].equals("0") ? 0 : 1);

        // A seventh field of "extra" is read as full opacity, 1.0.
        loc.alpha = (bits[6].equals("extra") ? 1.0 : Double.parseDouble(bits[6]));

        return loc;
        //note, bits 7, 8 are not read
    }

    public String serialize() {
        // For example: "40.7|-74.0|Home|6|0|1|1.0|extra|extra".
        return latitude + "|" + longitude + "|" + name + "|" + zoom + "|" + layer + "|" + enabled + "|" + alpha + "|extra|extra"; // bits 7,8 extra=placeholder
        /**** lat|lng|name|zoom|layer|enabled(1|0)|alpha(0-1.0d) ****/
    }
}
