/*
 * Wraps LocationManager and Geocoder to find the device position and turn it into a place name.
 * findLocation registers locationListener for updates, and the first fix that passes the accuracy
 * check stops updates, is stored in lastLocation and triggers onLocationFound. The same callback
 * also fires when location is off or the request fails, without setting lastLocation, so the
 * callback has to check lastLocation itself. getAddress and getLocationFromQuery query Geocoder in
 * the US locale and turn failures into null. getDisplayName builds a label from an Address and the
 * fix accuracy.
 */
package com.nortevia.radar.util;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.nortevia.radar.activities.MainActivity;

import java.util.List;
import java.util.Locale;

import static com.nortevia.radar.RadarUtils.logDebug;

public class LocationFinder {
    public static double defaultLatitude = 39.80;
    public static double defaultLongitude = -98.60;
    /**
     * Set this before findLocation. It runs synchronously from notifyLocationFound, either on the
     * thread that delivers location updates or inside the findLocation call.
     */
    public Runnable onLocationFound = null;
    public Location lastLocation = null;

    private Context context;
    private LocationManager locationManager;
    public LocationFinder(Context context)
    {
        this.context = context;
        locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    private android.location.LocationListener locationListener = new android.location.LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // getAccuracy is in meters, so dividing by meters per mile gives miles; for example,
            // an accuracy of 3218.68 m gives 2.0 miles.
            double accuracyMiles = location.getAccuracy()/1609.340;
            logDebug("LocationListener.onLocationChanged(): Location Update Received. Accuracy: " + accuracyMiles,context);
            if (accuracyMiles < 80000) {
                // We have been found, stop listening for updates.
                stopUpdates();
                lastLocation = location;
                notifyLocationFound();
            }
        }

        @Override
        public void onProviderDisabled(String arg0) {
        }

        @Override
        public void onProviderEnabled(String arg0) {
        }

        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
        }
    };

    private void stopUpdates()
    {
        locationManager.removeUpdates(locationListener);
    }
    private void notifyLocationFound()
    {
        if (onLocationFound!=null) onLocationFound.run();
    }

    public Address getAddress(Location location)
    {
        logDebug("LocationFinder.getAddress(): Looking for addresses in Location.",context);
        Address address = null;
        try{
            Geocoder gcd = new Geocoder(context, Locale.US);
            List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 5);
            logDebug("LocationFinder.getAddress(): Found " + addresses.size() + " addresses.",context);
            // Two passes: the first address with a city wins even if an earlier one has only a
            // state, and the first address with a state wins only when none has a city. If neither
            // pass matches, or Geocoder throws, null is returned.
            for(Address adr : addresses){
                if (adr.getLocality() != null){
                    // Success!
                    logDebug("LocationFinder.getAddress(): Found an address with a known city name. Returning it.",context);
                    return adr;
                }
            }
            for(Address adr : addresses){
                if (adr.getAdminArea() != null){
                    // Success!
                    logDebug("LocationFinder.getAddress(): Found an address with a known state name. Returning it.",context);
                    return adr;
                }
            }
        }catch (Exception e)
        {

        }
        return address;
    }

    public Address getLocationFromQuery(String query)
    {
        logDebug("LocationFinder.getFromQuery: Looking for addresses from '" + query + "'",context);
        try{
            Geocoder gcd = new Geocoder(context, Locale.US);
            List<Address> addresses = gcd.getFromLocationName(query, 5);
            logDebug("LocationFinder.getFromQuery: Found " + addresses.size() + " Results for '" + query + "'",context);
            // An empty result gives null; otherwise the first of up to five matches is returned,
            // and the loop below only logs each candidate.
            if (addresses.size() == 0) return null;
            for(Address adr : addresses)
                logDebug(adr.getLocality() + ", " + adr.getAdminArea() + "," + adr.getCountryCode() + " (" + adr.getLatitude() + "," + adr.getLongitude() + ")",context);

            return addresses.get(0);
        } catch (Exception e)
        {
            return null;
        }
    }

    public String getDisplayName(Address address, Location location)
    {
        String displayName = "Unknown Location";
        if (address != null) {
            // The label starts as the state alone, and the city is prepended only when it is known
            // and the fix is within 40,000 m; for example, accuracy of 50,000 m with a known city
            // gives just the state. location must be non-null whenever address is, and a null
            // admin area makes the label null or "city, null".
            displayName = address.getAdminArea();
            if (address.getLocality() != null && location.getAccuracy() < 40000f)
                displayName = address.getLocality() + ", " + address.getAdminArea();
        }
        return displayName;
    }

    public boolean isGpsEnabled()
    {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void requestLocationPermission()
    {
        ActivityCompat.requestPermissions(MainActivity.currentActivity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                1);
    }

    public Location getLastLocation()
    {
        // Only the GPS provider is checked here, but the last fix is read from getBestProvider
        // with enabledOnly false, which may name a different provider.
        if (isGpsEnabled()) {
            logDebug("LocationFinder.lastLocation(): Location Service Is Enabled. Getting Last Location...",context);
            try {
                Criteria crit = new Criteria();
                String best = locationManager.getBestProvider(crit, false);
                Location loc = null;
                try {
                    loc = locationManager.getLastKnownLocation(best);
                } catch (SecurityException e) {
                    // We don't have permission, request it.
                    requestLocationPermission();
                    loc = locationManager.getLastKnownLocation(best);
                }
                logDebug("LocationFinder.lastLocation(): Last Location Found. Returning.",context);
                // This can be null when the chosen provider has no cached fix.
                return loc;
            } catch (Exception e) {
                logDebug("LocationFinder.lastLocation(): Returning Null, Exception Finding Location: " + e.getMessage(),context);
            }
        } else
            logDebug("LocationFinder.lastLocation(): Location Service Is Not Enabled. Returning Null.",context);

        return null;
    }
    public void findLocation()
    {
        logDebug("Called LocationFinder: findLocation()",context);
        if (!isGpsEnabled()) {
            logDebug("LocationFinder.findLocation(): Location Service Disabled by Phone Settings. Finishing. finish();", context);
            // With location off, the callback fires at once with lastLocation unchanged (possibly
            // still null), and a toast asks the user to enable location.
            notifyLocationFound();
            Toast.makeText(context, "Please Turn On Location in Your Phone's Settings", Toast.LENGTH_SHORT).show();
        } else {
            try {
                Toast.makeText(context, "Finding Your Location...", Toast.LENGTH_SHORT).show();
                Criteria crit = new Criteria();
                String best = locationManager.getBestProvider(crit, false);
                try {
                    // Updates arrive at most every 1000 ms and after 1 m of movement, until
                    // onLocationChanged accepts a fix and removes the listener.
                    locationManager.requestLocationUpdates(best, 1000, 1, locationListener);
                } catch (SecurityException e) {
                    // We don't have permission, request it.
                    requestLocationPermission();
                    locationManager.requestLocationUpdates(best, 1000, 1, locationListener);
                }
            } catch (Exception e)
            {
                // Any failure, including a retry after a permission request, ends the search here
                // and still fires the callback, so callers are not left waiting.
                Toast.makeText(context, "Unable to Find Your Location!", Toast.LENGTH_SHORT).show();
                notifyLocationFound();
            }
        }
    }

}
