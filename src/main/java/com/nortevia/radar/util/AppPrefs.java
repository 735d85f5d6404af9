/*
 * Static getters and setters keep a few app settings in one private SharedPreferences file: a
 * saved latitude and longitude, a speed slider value, and ad-free, reviewed and satellite flags.
 * Each setter opens its own editor and calls apply, which updates memory at once and writes to
 * disk in the background. Each getter supplies a default for keys that were never written.
 */
package com.nortevia.radar.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
    public static void setLatitude(float lat, Context context)
    {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putFloat("lat",lat);
        editor.apply();
    }

    public static void setSpeedSliderValue(int speed, Context context)
    {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("speed_slider_value",speed);
        editor.apply();
    }

    public static void setAdFree(boolean adfree,Context context)
    {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean("adfree",adfree);
        editor.apply();
    }

    public static boolean isAdFree(Context context)
    {
        return getPrefs(context).getBoolean("adfree",false);
    }

    public static int getSpeedSliderValue(Context context)
    {
        // Returns -1 until setSpeedSliderValue has stored a value.
        return getPrefs(context).getInt("speed_slider_value",-1);
    }

    public static void setLongitude(float lon,Context context)
    {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putFloat("lon",lon);
        editor.apply();
    }

    public static void setReviewed(boolean reviewed, Context context)
    {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean("reviewed",reviewed);
        editor.apply();
    }

    public static void setSatellite(boolean satellite, Context context)
    {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean("sat",satellite);
        editor.apply();
    }

    public static boolean isReviewed(Context context)
    {
        return getPrefs(context).getBoolean("reviewed",false);
    }

    public static boolean isSatellite(Context context)
    {
        return getPrefs(context).getBoolean("sat",false);
    }

    public static float getLatitude(Context context)
    {
        // Coordinates are kept as floats, so a value passed through setLatitude keeps only float
        // precision, and -1f comes back when nothing was saved.
        return getPrefs(context).getFloat("lat",-1f);
    }

    public static float getLongitude(Context context)
    {
        return getPrefs(context).getFloat("lon",-1f);
    }

    private static SharedPreferences getPrefs(Context context)
    {
        // Every accessor uses this same file name with MODE_PRIVATE, so the values are private to
        // this app and survive restarts.
        return context.getSharedPreferences("com.nortevia.radar", Context.MODE_PRIVATE);
    }
}
