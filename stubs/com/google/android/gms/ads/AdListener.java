/** Stand-in for the Google Mobile Ads SDK's AdListener (not available here). */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {}
}
