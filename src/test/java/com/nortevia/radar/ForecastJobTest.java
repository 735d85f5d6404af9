/*
 * Checks which location ForecastActivity uses and which forecast page it loads. Each test stores
 * or leaves out a location in AppPrefs and builds the activity with start(). It then reads the web
 * view's last loaded URL through assertLoads, or drives the search box with search(). The search
 * is answered from DeviceGeocoder.results and reports back through the message box text.
 */
package com.nortevia.radar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.nortevia.radar.activities.ForecastActivity;
import com.nortevia.radar.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Job 13: the weather.gov forecast (ForecastActivity). */
@RunWith(RobolectricTestRunner.class)
public class ForecastJobTest extends JobTestSupport {

    private ForecastActivity a;

    /**
     * setup() runs the activity to resumed, so the first URL load or the location frame is already
     * in place when this returns.
     */
    private void start(Intent intent) { a = Robolectric.buildActivity(ForecastActivity.class, intent).setup().get(); }

    private WebView web() { return a.findViewById(R.id.forecastWebView); }

    private boolean shows(int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    /**
     * The URL must begin with the mobile weather.gov page and the given lat/lon pair, followed by
     * an r parameter whose value is not checked.
     */
    private void assertLoads(String latLon) {
        String url = shadowOf(web()).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://mobile.weather.gov/index.php?" + latLon + "&r="));
    }

    /**
     * Types the query, presses save and returns the latest message box text. The caller must set
     * DeviceGeocoder.results first, since that list is the geocoder's answer.
     */
    private String search(String query) {
        ((TextView) a.findViewById(R.id.forecastLocationText)).setText(query);
        a.findViewById(R.id.forecastSaveButton).performClick();
        return messageBoxText();
    }

    @Test
    public void savedLocationShowsMobileForecastAndBackStepsThroughHistory() {
        // 42.875 and -78.875 are exact in float, so the URL carries them with no rounding digits.
        AppPrefs.setLatitude(42.875f, app);
        AppPrefs.setLongitude(-78.875f, app);
        start(new Intent(app, ForecastActivity.class)); // the national map's Forecast button
        assertLoads("lat=42.875&lon=-78.875");
        assertEquals("Loading Weather.gov Forecast", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(R.id.forecastLoadingFrame));
        // The shadow web view never finishes a page by itself, so onPageFinished is called by hand
        // to hide the loading frame.
        shadowOf(web()).getWebViewClient().onPageFinished(web(), shadowOf(web()).getLastLoadedUrl());
        assertFalse(shows(R.id.forecastLoadingFrame));

        // With history, the blue-bar back button steps back once and keeps the activity open; with
        // no history, back finishes it.
        shadowOf(web()).setCanGoBack(true);
        a.findViewById(R.id.forecastBackButtonInBlueBar).performClick();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web()).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void coordinatesFromIntentWinOverSavedLocation() {
        AppPrefs.setLatitude(42.875f, app);
        AppPrefs.setLongitude(-78.875f, app);
        // LAT and LON go in as doubles and take the place of the stored 42.875, -78.875.
        start(new Intent(app, ForecastActivity.class).putExtra("LAT", 35.25).putExtra("LON", -97.5));
        assertLoads("lat=35.25&lon=-97.5");
    }

    @Test
    public void withoutLocationSearchSavesUsAddressAndLoadsItsForecast() {
        start(new Intent(app, ForecastActivity.class));
        assertTrue(shows(R.id.forecastLocationFrame));
        // With no location, the location frame is shown and nothing is loaded yet.
        assertNull(shadowOf(web()).getLastLoadedUrl());

        DeviceGeocoder.results = Collections.singletonList(address("San Juan", "San Juan", "PR", 18.375, -66.0625));
        ((TextView) a.findViewById(R.id.forecastLocationText)).setText("San Juan");
        a.findViewById(R.id.forecastSaveButton).performClick();
        assertEquals(18.375f, AppPrefs.getLatitude(app), 0f);
        assertEquals(-66.0625f, AppPrefs.getLongitude(app), 0f);
        assertFalse(shows(R.id.forecastLocationFrame));
        assertLoads("lat=18.375&lon=-66.0625");
    }

    @Test
    public void searchRejectsNonUsAndUnknownPlaces() {
        start(new Intent(app, ForecastActivity.class));
        DeviceGeocoder.results = Collections.singletonList(address("Toronto", "Ontario", "CA", 43.625, -79.375));
        assertTrue(search("Toronto").contains("not in the United States"));
        // An address with no country code is refused the same way as a foreign one.
        DeviceGeocoder.results = Collections.singletonList(address(null, null, null, 30.0, -140.0)); // open sea
        assertTrue(search("Pacific").contains("not in the United States"));
        DeviceGeocoder.results = Collections.emptyList();
        assertTrue(search("Nowhereville").startsWith("We couldn't find that location."));

        // The latitude is still -1, the value read when nothing was saved, so none of the refused
        // searches stored a location.
        assertEquals(-1f, AppPrefs.getLatitude(app), 0f);
        assertFalse(shows(R.id.forecastLoadingFrame));
        assertNull(shadowOf(web()).getLastLoadedUrl());
    }
}
