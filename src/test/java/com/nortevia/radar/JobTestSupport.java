package com.nortevia.radar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.nortevia.radar.activities.LooperActivity;
import com.nortevia.radar.activities.MainActivity;
import com.nortevia.radar.warnings.WarningsDownloader;
import com.nortevia.radar.widget.WidgetUpdater;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * The device the jobs run on (Robolectric's shadows) and waiting for the app's worker threads.
 * The replacement server is started by the build.
 */
public abstract class JobTestSupport {

    protected Application app;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        MainActivity.currentActivity = null;
        RadarUtils.listener = null;
        RadarViewer.frames.clear();
        LooperActivity.instance = null;
        WarningsDownloader.onParsed = null;
        DeviceGeocoder.results = Collections.emptyList();
    }

    @After
    public void settle() throws Exception {
        // Lets the app's worker threads end before the next test's device is set up.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, or fails after 30 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** Buffalo, NY: a last known location on every provider, and its address from the geocoder. */
    public static Location placeDevice(Context context) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.8864);
        here.setLongitude(-78.8784);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setProviderEnabled(provider, true);
            shadowOf(locationManager).setLastKnownLocation(provider, here);
        }
        DeviceGeocoder.results = Collections.singletonList(
                address("Buffalo", "New York", "US", here.getLatitude(), here.getLongitude()));
        return here;
    }

    public static Address address(String city, String state, String country, double lat, double lng) {
        Address address = new Address(Locale.US);
        address.setLocality(city);
        address.setAdminArea(state);
        address.setCountryCode(country);
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    /** Marks the app installed the given number of days ago. */
    public static void installedDaysAgo(Context context, int days) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - days * 86400000L;
    }

    /** Places a home-screen widget (its provider's first onUpdate runs), then stores its location. */
    protected int placeWidget(String info) throws Exception {
        final AppWidgetManager manager = AppWidgetManager.getInstance(app);
        final int id = shadowOf(manager).createWidget(Main.class, R.layout.widget_layout);
        // The first update, with no location on the device, ends by asking for one.
        waitFor("the first update", () -> widgetView(id) != null && widgetShows(id, R.id.widgetUnsetText));
        if (info != null) new WidgetUpdater(app).saveWidgetInfo(id, info);
        return id;
    }

    protected View widgetView(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    protected String widgetText(int id, int viewId) {
        return ((TextView) widgetView(id).findViewById(viewId)).getText().toString();
    }

    protected boolean widgetShows(int id, int viewId) {
        return widgetView(id).findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /** The text of the latest MessageBoxDialog. */
    protected static String messageBoxText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageBoxText)).getText().toString();
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }
}
