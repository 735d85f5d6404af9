/*
 * Turns one alert, given as an event name, an id and a polygon string, into a classified record
 * with map points. The lowercased event name is matched against keyword checks to pick a numeric
 * type, and the word "warning" decides between warning and watch. The polygon text is then parsed
 * into a LatLng array. Events that match no keyword keep type 0 and return before kind or points
 * are set, so their points stay null. typeName, kindName and toString turn the two numeric codes
 * into labels.
 */
package com.nortevia.radar.warnings;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.nortevia.radar.util.LocationFinder;

public class Warning {

    public String event;
    public String id;
    public String polygon;

    public int type = 0;
    // type==1 => Tornado
    // type==2 => Severe Thunder
    // type==3 => Tropical
    // type==4 => Flash Flood
    // type==5 => Flood
    // type==6 => BLIZZARD
    // type==7 => Snow
    // type==8 => Wind
    // type==9 => SPECIAL
    // type==10 => Rip Current Warning

    public int kind = 0;
    // kind==0 => Watch
    // kind==1 => Warning

    public LatLng[] points;

    public Warning(String eventName, String warningId, String coordinates) {
        event = eventName;
        id = warningId;
        polygon = coordinates;

        // Only the local copy is lowercased, so the event field keeps its original case; a null
        // name throws a NullPointerException here.
        eventName = eventName.toLowerCase();

        // The checks run in order and a later match overwrites an earlier one, so "Tornado
        // Warning" ends as 1, but a name containing both "tornado" and "wind" ends as 8.
        if (eventName.contains("tornado")) { type = 1; }
        if (eventName.contains("severe thunder")) { type = 2; }
        if (eventName.contains("tropical storm") || eventName.startsWith("hurricane")) { type = 3; }
        if (eventName.contains("flood")) { type = 5; }
        // This must come after the generic "flood" check: "Flash Flood Warning" first gets 5, then
        // is overwritten with 4.
        if (eventName.startsWith("flash flood")) { type = 4; }
        if (eventName.startsWith("blizzard")) { type = 6; }
        // The trailing space means "snow" only matches when another word follows it, as in "lake
        // effect snow warning".
        if (eventName.contains("snow ") || eventName.contains("winter storm") || eventName.contains("winter weather") || eventName.contains("ice storm") || eventName.contains("freezing rain")) { type = 7; }
        if (eventName.contains("wind")) { type = 8; }
        if (eventName.contains("special weather") || eventName.contains("severe weather")) { type = 9; }
        if (eventName.contains("rip current")) { type = 10; }

        // Leaving here keeps kind at 0 and points at null, so callers must check type before using
        // points.
        if (type == 0) { // not currently keeping track of non-handled warnings
            return;
        }

        // Any name without "warning" counts as a watch, so "Wind Advisory" gets type 8 with kind 0
        // and prints as WATCH.
        if (eventName.contains("warning")) {
            kind = 1;
        } else {
            kind = 0;
        }

        // Pairs are separated by single spaces, each written "lat,lng"; "30.1,-95.2 30.4,-95.0"
        // gives two points. A doubled space yields an empty pair.
        String[] pairs = polygon.split(" ");

        this.points = new LatLng[pairs.length];

        for (int i=0; i<pairs.length; i++) {

            String[] coords = pairs[i].split(",");

            double lat;
            double lng;

            // A malformed pair is replaced by the LocationFinder default location instead of being
            // skipped, so points keeps one entry per pair.
            if (coords.length != 2) {
                Log.d("LATITUDE PARSING", "Error in parsing the 'coords' string, specifically, this --> " + pairs[i]);
                lat = LocationFinder.defaultLatitude;
                lng = LocationFinder.defaultLongitude;
            } else {
                // Latitude and longitude fall back on their own, so "abc,-95.2" keeps -95.2 with
                // the default latitude.
                try {
                    lat = Double.parseDouble(coords[0]);
                } catch (Exception e) {
                    lat = LocationFinder.defaultLatitude;
                    Log.d("LATITUDE PARSING", "Error in parsing the latitude.");
                }
                try {
                    lng = Double.parseDouble(coords[1]);
                } catch (Exception e) {
                    lng = LocationFinder.defaultLongitude;
                    Log.d("LONGITUDE PARSING", "Error in parsing the coords.");
                }
            }

            points[i] = new LatLng(lat, lng);

        }

    }

    /**
     * Type 0, or any value outside 1 to 10, gives "UNKNOWN".
     */
    public String typeName() {

        if (type==1) {
            return "TORNADO";
        } else if (type==2) {
            return "THUNDER";
        } else if (type==3) {
            return "TROPICAL";
        } else if (type==4) {
            return "FLASHFLOOD";
        } else if (type==5) {
            return "FLOOD";
        } else if (type==6) {
            return "BLIZZARD";
        } else if (type==7) {
            return "SNOW";
        } else if (type==8) {
            return "WIND";
        } else if (type==9) {
            return "SPECIAL";
        } else if (type==10) {
            return "RIPCURRENT";
        } else {
            return "UNKNOWN";
        }

    }

    /**
     * Only kind 0 reads as WATCH; every other value reads as WARNING.
     */
    public String kindName() {

        if (kind==0) {
            return "WATCH";
        } else {
            return "WARNING";
        }

    }

    public String toString() {
        return event + " (#" + type + ": " + typeName() + " " + kindName() + "), [" + polygon + "] @" + id;
    }

}
