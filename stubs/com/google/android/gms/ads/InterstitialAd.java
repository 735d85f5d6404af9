/** Stand-in for the Google Mobile Ads SDK's InterstitialAd (not available here): serves no ad, so showing one closes it at once. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public String adUnitId;
    public AdListener listener;
    public boolean loaded = false;
    public int shown = 0;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Nothing to show, so it counts the show and reports the ad closed. */
    public void show() {
        loaded = false;
        shown++;
        if (listener != null) listener.onAdClosed();
    }
}
