package com.nortevia.radar;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's geocoder for runs and tests: answers both lookups the app makes with the results a
 * run sets. (Robolectric's own geocoder shadow leaves the blocking name lookup unanswered.)
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    public static List<Address> results = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return results;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return results;
    }
}
