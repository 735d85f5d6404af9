/*
 * Static helpers shared across the app: URL builders for forecast, map, tile, geocode and radar
 * image requests, logging wrappers, a network check and shared state such as widget ids and the
 * last update time. The forecast and map builders append a random r parameter so repeated requests
 * get distinct URLs.
 */
package com.nortevia.radar;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.nortevia.radar.pages.BasePage;
import com.nortevia.radar.pages.WidgetsPage;

import java.util.ArrayList;
import java.util.Random;

public class RadarUtils {

    public static ArrayList<BasePage> frames = new ArrayList<>();
    /**
     * Replaced by Main.onUpdate with the ids from each update broadcast.
     */
    public static int[] widgetIds = new int[0];
    public static WidgetsPage listener = null;
    /**
     * Wall-clock milliseconds from recordUpdateTime; 0 until it is first called.
     */
    public static long lastUpdateTime;

    /**
     * Milliseconds since first install; -1 when the package lookup or anything else throws.
     */
    public static long getTimeSinceInstall(Context context){
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.nortevia.radar", 0);
            long installed = info.firstInstallTime;
            long now = System.currentTimeMillis();
            long diff = now - installed;
            return diff;
        } catch (Exception e) {}
        return -1;
    }

    public static String getForecastUrl(double latitude, double longitude){
        Random generator = new Random();
        return "https://forecast.weather.gov/MapClick.php?lat="+latitude+"&lon="+longitude+"&r="+generator.nextLong();
    }

    public static String getMapUrl(int x, int y, int zoom, int theme) {
        double random = Math.random();
        return "https://radar-api.example/widget/getmap.php?x="+x+"&y="+y+"&zoom="+zoom+"&theme="+theme+"&r="+random;
    }

    /**
     * Minutes are zero-padded inside an m..m segment and zoom precedes x and y; e.g. server 2, 5
     * minutes, x 3, y 4, zoom 6 gives mesonet2…/nexrad-n0r-900913-m05m/6/3/4.png.
     */
    public static String getRadarTileUrl(int server, int minutes, int x, int y, int zoom){
        String m = "m"+String.format("%02d", minutes)+"m";
        return "https://mesonet"+server+".agron.iastate.edu/cache/tile.py/1.0.0/nexrad-n0r-900913-"+m+"/"+zoom+"/"+x+"/"+y+".png";
    }

    /**
     * The address is inserted as given, so the caller must URL-encode it.
     */
    public static String getGeocodeUrl(String address){
        return "https://maps.googleapis.com/maps/api/geocode/xml?address="+address+"&key=YOUR_API_KEY";
    }

    public static String getImageUrl(String radarId, String product, int imageIndex){
        String url = "https://radar-api.example/getimage.php?rid="+radarId+"&product="+product+"&index="+imageIndex;
        Log.v("LOCAL_RADAR", "DEBUG: Attempting to get this url: "+url);
        return url;
    }

    public static void recordUpdateTime(){
        lastUpdateTime = System.currentTimeMillis();
    }

    // Error logging is disabled.
    public static void logError(String msg){
    }

    /**
     * Forwards only the message to logRadar.
     */
    public static void logDebug(String msg, Context context){
        logRadar(msg);
    }

    public static void logRadar(String msg){
        Log.d("RADAR_WIDGET_TAG", msg);
    }

    /**
     * Needs an Activity for the system service; false when there is no active network.
     */
    public static boolean isNetworkAvailable(Activity activ){
        ConnectivityManager connectivityManager = (ConnectivityManager) activ.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static String getMobileForecastUrl(double latitude, double longitude){
        Random generator = new Random();
        return "https://mobile.weather.gov/index.php?lat="+latitude+"&lon="+longitude+"&r="+generator.nextLong();
    }
}
