/*
 * Drives NationalActivity and its map fragment, then reads the map's recorded state: camera, map
 * type, tile overlays, polygons and click listener. open() builds the activity and waits until the
 * map has six tile overlays. shown() counts the overlays that are visible and not removed. Loop
 * progress is read from the ageBlock text. Several tests end by pressing the pause button, which
 * leaves the loop stopped. Install age and RadarUtils.lastUpdateTime are set before opening,
 * because the prompt and the interstitial checks read them.
 */
package com.nortevia.radar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.TileOverlay;
import com.nortevia.radar.activities.ForecastActivity;
import com.nortevia.radar.activities.MainActivity;
import com.nortevia.radar.activities.NationalActivity;
import com.nortevia.radar.activities.SevereActivity;
import com.nortevia.radar.activities.WidgetSettingsActivity;
import com.nortevia.radar.pages.BasePage;
import com.nortevia.radar.pages.NationalPage;
import com.nortevia.radar.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Jobs 8, 9 and 15: the national radar map, its severe-weather warnings and the review prompt. */
@RunWith(RobolectricTestRunner.class)
public class NationalJobTest extends JobTestSupport {

    private NationalActivity open(Intent intent) throws Exception {
        NationalActivity activity = Robolectric.buildActivity(NationalActivity.class, intent).setup().get();
        // setup() can return before the fragment has its map and six overlays, so both are polled.
        waitFor("the map", () -> map(activity) != null && map(activity).overlays.size() == 6);
        return activity;
    }

    private static GoogleMap map(NationalActivity activity) {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).map;
    }

    private static int shown(GoogleMap map) {
        int shown = 0;
        // A removed overlay is not counted, even if its visible flag is still set.
        for (TileOverlay overlay : map.overlays) if (overlay.visible && !overlay.removed) shown++;
        return shown;
    }

    private static String text(NationalActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherOpensNationalMapThatLoopsSixRadarOverlays() throws Exception {
        installedDaysAgo(app, 0);
        // The launcher entry only forwards: it starts NationalActivity and finishes itself.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(NationalActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        NationalActivity activity = open(next);
        GoogleMap map = map(activity);
        // With no place or site given, the camera starts at 39.80, -98.60 with zoom 4.
        assertEquals(39.80, map.camera.target.latitude, 1e-9);
        assertEquals(-98.60, map.camera.target.longitude, 1e-9);
        assertEquals(4f, map.camera.zoom, 0);
        waitFor("every radar tile", () -> {
            for (TileOverlay overlay : map.overlays) if (overlay.tile == null) return false;
            return true;
        });
        // Seeing Minutes Ago: 5 and later 25 shows the loop moving across frames. Exactly one
        // overlay is shown at the moment of checking.
        waitFor("the loop", () -> text(activity, R.id.ageBlock).equals("Minutes Ago: 5"));
        waitFor("the loop going on", () -> text(activity, R.id.ageBlock).equals("Minutes Ago: 25"));
        assertEquals(1, shown(map));

        ImageView pause = activity.findViewById(R.id.nationalPauseButton);
        pause.performClick();
        assertEquals(R.drawable.btn_play, shadowOf(pause.getDrawable()).getCreatedFromResId());
        String age = text(activity, R.id.ageBlock);
        // After pausing, a real 1.2 s wait lets any queued step land before the age text is
        // checked to stay the same.
        Thread.sleep(1200);
        waitFor("a still frame", () -> text(activity, R.id.ageBlock).equals(age));
        pause.performClick();
        assertEquals(R.drawable.btn_pause, shadowOf(pause.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.nationalSettingsButton).performClick();
        View settings = activity.findViewById(R.id.nationalSettingsView);
        assertEquals(View.VISIBLE, settings.getVisibility());
        ((SeekBar) activity.findViewById(R.id.nationalSpeedSlider)).setProgress(90);
        assertEquals(90, AppPrefs.getSpeedSliderValue(activity));
        activity.findViewById(R.id.nationalSatelliteButton).performClick();
        assertTrue(AppPrefs.isSatellite(activity));
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType);
        // Inverting turns on PNG conversion and adds six more overlays, 12 in all, and still only
        // one is shown.
        activity.findViewById(R.id.nationalInvertBox).performClick();
        assertTrue(RadarTileProvider.convertToPng);
        assertEquals(12, map.overlays.size());
        waitFor("the inverted loop", () -> shown(map) == 1);
        // convertToPng is static, so it is set back to false by hand.
        RadarTileProvider.convertToPng = false;

        // The local radar link opens MainActivity with RID_LOCAL_RADAR set to UEX.
        activity.findViewById(R.id.localRadarLink).performClick();
        Intent local = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), local.getComponent().getClassName());
        assertEquals("UEX", local.getStringExtra("RID_LOCAL_RADAR"));
        activity.findViewById(R.id.nationalWidgetsButton).performClick();
        assertEquals(WidgetSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.nationalForecastButton).performClick();
        assertEquals(ForecastActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.nationalAboutLink).performClick();
        // The about text is the app name and the package's version name, joined by Version.
        assertEquals("Weather Radar\nVersion 1.0",
                messageBoxText());

        // Back with settings open only closes them, and the activity stays open.
        activity.onBackPressed();
        assertEquals(View.GONE, settings.getVisibility());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.nationalPauseButton).performClick();
    }

    @Test
    public void savedSpeedDrivesTheLoopWhichEndsWithTheScreen() throws Exception {
        installedDaysAgo(app, 0);
        AppPrefs.setSpeedSliderValue(95, app); // 145 ms a frame
        ActivityController<NationalActivity> controller = Robolectric.buildActivity(NationalActivity.class).setup();
        NationalActivity activity = controller.get();
        waitFor("the map", () -> map(activity) != null && map(activity).overlays.size() == 6);
        long start = System.currentTimeMillis();
        waitFor("the newest frame", () -> text(activity, R.id.ageBlock).equals("Minutes Ago: 5"));
        // The saved speed must be in force from the first frame: the newest frame appears within
        // 2.5 s of the map being ready.
        assertTrue(System.currentTimeMillis() - start < 2500);

        // Destroying the activity must end its loop. After idling, the age text stays the same
        // through 600 ms.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        String age = text(activity, R.id.ageBlock);
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(age, text(activity, R.id.ageBlock));
    }

    @Test
    public void mapCentresOnTheGivenPlaceOrSiteAndNeedsNetwork() throws Exception {
        installedDaysAgo(app, 0);
        // lat and lon extras centre the camera on that point at zoom 7.
        GoogleMap map = map(open(new Intent(app, NationalActivity.class).putExtra("lat", 42.5).putExtra("lon", -80.25)));
        assertEquals(new LatLng(42.5, -80.25).toString(), map.camera.target.toString());
        assertEquals(7f, map.camera.zoom, 0);

        // A RID extra centres on that site's coordinates, for example BUF at 42.9489, -78.7367.
        map = map(open(new Intent(app, NationalActivity.class).putExtra("RID", "BUF")));
        assertEquals(42.9489, map.camera.target.latitude, 1e-9);
        assertEquals(-78.7367, map.camera.target.longitude, 1e-9);

        // With no active network, opening the map shows a dialog titled No Internet Connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(new Intent(app, NationalActivity.class));
        assertEquals("No Internet Connection", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void warningsAreDrawnOpenTheirDetailsAndClear() throws Exception {
        installedDaysAgo(app, 0);
        NationalActivity activity = open(new Intent(app, NationalActivity.class));
        GoogleMap map = map(activity);
        CheckBox box = activity.findViewById(R.id.nationalWarningsBox);
        // The box is enabled only once the warnings have arrived and four polygons are drawn.
        waitFor("the warnings", () -> box.isEnabled() && map.polygons.size() == 4);
        assertEquals("Show Warnings", box.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nationalWarningsHolder).getVisibility());
        // The legend entries for these four kinds must show, while the flood entry stays gone.
        for (int id : new int[]{R.id.warn_tornado, R.id.warn_tstm, R.id.warn_flashflood, R.id.warn_snow}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.warn_flood).getVisibility());

        Polygon tornado = null;
        // Takes the polygon at z index 1000, whose fill colour must match exactly.
        for (Polygon polygon : map.polygons) if (polygon.zIndex == 1000f) tornado = polygon;
        assertEquals(0xD2FF0000, tornado.fillColor);
        double lat = 0, lng = 0;
        // The first point is left out, so a ring whose last point repeats the first counts each
        // corner once. The mean of those corners becomes the click point.
        for (LatLng point : tornado.points.subList(1, tornado.points.size())) { lat += point.latitude; lng += point.longitude; }
        LatLng inside = new LatLng(lat / (tornado.points.size() - 1), lng / (tornado.points.size() - 1));
        map.clickListener.onMapClick(inside);
        // Peeking leaves the started intent in place for getNextStartedActivity on the next line.
        waitFor("the alert", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(SevereActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("https://alerts.weather.gov/cap/wwacapget.php?x=TOR1", details.getStringExtra("URL"));

        // Unchecking removes every polygon and hides the legend.
        box.performClick();
        for (Polygon polygon : map.polygons) assertTrue(polygon.removed);
        assertEquals(View.GONE, activity.findViewById(R.id.nationalWarningsHolder).getVisibility());
        activity.findViewById(R.id.nationalPauseButton).performClick();
    }

    @Test
    public void closingSettingsShowsInterstitialByItsRule() throws Exception {
        // Six days installed and lastUpdateTime reset to 0 is the starting state in which the ad
        // is expected.
        installedDaysAgo(app, 6);
        RadarUtils.lastUpdateTime = 0;
        NationalActivity activity = open(new Intent(app, NationalActivity.class));
        // Reflection reads NationalPage's private interstitialAd from BasePage.instance; its shown
        // field counts how often it was displayed.
        Field field = NationalPage.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        InterstitialAd ad = (InterstitialAd) field.get(BasePage.instance);
        View settingsButton = activity.findViewById(R.id.nationalSettingsButton);

        AppPrefs.setAdFree(true, app);
        // Two clicks open and then close settings, and the ad count is checked after each pair.
        settingsButton.performClick();
        settingsButton.performClick();
        assertEquals(0, ad.shown);

        AppPrefs.setAdFree(false, app);
        settingsButton.performClick();
        settingsButton.performClick();
        // Once ad-free is off, one open-and-close shows the ad once.
        assertEquals(1, ad.shown);
        // Not again within 15 minutes.
        settingsButton.performClick();
        settingsButton.performClick();
        assertEquals(1, ad.shown);

        // At four days, even with the time reset again, no ad appears, so install age alone holds
        // it back.
        installedDaysAgo(app, 4);
        RadarUtils.lastUpdateTime = 0;
        settingsButton.performClick();
        settingsButton.performClick();
        assertEquals(1, ad.shown);
        activity.findViewById(R.id.nationalPauseButton).performClick();
    }

    @Test
    public void reviewPromptShowsOnceAfterTenDays() throws Exception {
        // At nine days, opening the map shows no prompt dialog.
        installedDaysAgo(app, 9);
        open(new Intent(app, NationalActivity.class)).findViewById(R.id.nationalPauseButton).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        installedDaysAgo(app, 11);
        // At eleven days the prompt shows. Yes closes it, stores the answer in AppPrefs and opens
        // the store page for this package.
        NationalActivity activity = open(new Intent(app, NationalActivity.class));
        Dialog review = ShadowDialog.getLatestDialog();
        assertTrue(review.isShowing());
        review.findViewById(R.id.reviewYesBtn).performClick();
        assertFalse(review.isShowing());
        assertTrue(AppPrefs.isReviewed(app));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.nortevia.radar", store.getDataString());
        activity.findViewById(R.id.nationalPauseButton).performClick();

        // Once answered, the prompt does not come back: the latest dialog is still the same one.
        open(new Intent(app, NationalActivity.class)).findViewById(R.id.nationalPauseButton).performClick();
        assertSame(review, ShadowDialog.getLatestDialog());
    }
}
