/** Stand-in for the Google Mobile Ads SDK's MobileAds (not available here): only remembers that it was initialized. */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public static boolean initialized = false;
    public static String appId;

    private MobileAds() {}

    public static void initialize(Context context, String appId) {
        MobileAds.appId = appId;
        initialized = true;
    }
}
