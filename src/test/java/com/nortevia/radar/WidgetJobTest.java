/*
 * Exercises the home-screen widget: updating through Main.onUpdate, a widget with no location,
 * download failures with their error details and retry screens, the looping animation, and what a
 * tap on the widget opens. Each widget's settings are a pipe-separated string saved per widget id
 * through WidgetUpdater. Tests place a widget with such a string, a site id or null, trigger an
 * update, and then wait on the widget's views through the JobTestSupport helpers. A latitude of
 * 89.99 is used wherever a tile download has to fail.
 */
package com.nortevia.radar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.Spinner;

import com.nortevia.radar.activities.ErrorActivity;
import com.nortevia.radar.activities.LooperActivity;
import com.nortevia.radar.activities.MainActivity;
import com.nortevia.radar.activities.NationalActivity;
import com.nortevia.radar.activities.RetryActivity;
import com.nortevia.radar.activities.WidgetSettingsActivity;
import com.nortevia.radar.util.AppPrefs;
import com.nortevia.radar.widget.WidgetUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs 1 to 5: the home-screen widget, its loop, retry, error details and tap. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest extends JobTestSupport {

    /**
     * A complete settings string: latitude, longitude and display name, then the numeric options.
     * The picker tests read its 1.0 back as the alpha.
     */
    static final String BUFFALO = "42.8864|-78.8784|Buffalo, New York|6|0|1|1.0|extra|extra";

    private Bitmap image(int id) {
        // Returns null until the widget's map view holds a bitmap drawable, which is what the
        // waits below check for.
        Object drawable = ((ImageView) widgetView(id).findViewById(R.id.radarImage2)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private void update(int id) {
        // Calls the provider's onUpdate directly for a single widget id.
        new Main().onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
    }

    @Test
    public void updateUpgradesLegacyWidgetAndShowsComposedMap() throws Exception {
        // Placed with only the site id "BUF". The update rewrites it into a full string with the
        // site's coordinates and its short name.
        int id = placeWidget("BUF");
        update(id);
        assertEquals("42.9489|-78.7367|Buffalo|6|0|1|1.0|extra|extra", new WidgetUpdater(app).getWidgetInfo(id));
        assertTrue(AppPrefs.isAdFree(app));
        // The loading view shows straight after onUpdate returns, before the map arrives.
        assertTrue(widgetShows(id, R.id.widgetUpdateLoading));
        waitFor("the composed map", () -> image(id) != null && widgetShows(id, R.id.widgetPlayButton));
        int width = app.getResources().getDisplayMetrics().widthPixels;
        // The composed map is square, with each side equal to the display width in pixels.
        assertEquals(width, image(id).getWidth());
        assertEquals(width, image(id).getHeight());
        assertFalse(widgetShows(id, R.id.widgetUpdateLoading));
        assertFalse(widgetShows(id, R.id.widgetErrorPanel));
        // The map download leaves a cached file under maps/ in the app's files directory.
        assertTrue(new File(app.getFilesDir(), "maps/0_6_17_23.jpg").exists());
    }

    @Test
    public void unsetWidgetTakesLastKnownLocationOrAsksForOne() throws Exception {
        int id = placeWidget(null);
        // An unset widget shows the prompt and has no saved string.
        assertEquals("TAP TO\nCHOOSE\nLOCATION", widgetText(id, R.id.widgetUnsetText));
        assertNull(new WidgetUpdater(app).getWidgetInfo(id));

        // After a device location is set, the same update saves that location's string for the
        // widget.
        placeDevice(app);
        update(id);
        waitFor("the map of the last known location", () -> image(id) != null);
        assertEquals("42.8864|-78.8784|Buffalo, New York|6|0|1|1.0|extra|extra", new WidgetUpdater(app).getWidgetInfo(id));
    }

    @Test
    public void downloadErrorShowsErrorPanelAndItsDetails() throws Exception {
        // No radar tiles exist this close to the pole, so the tile server answers 404.
        int id = placeWidget("89.99|-78.0|North Pole|6|0|1|1.0|extra|extra");
        update(id);
        // The panel shows a short label, while WidgetUpdater keeps the full message for the widget
        // id.
        waitFor("the error panel", () -> widgetShows(id, R.id.widgetErrorPanel));
        assertEquals("Download\nFailed.", widgetText(id, R.id.widgetErrorPanelText));
        String message = new WidgetUpdater(app).getErrorMessage(id);
        // The message is also the assertion message, so a failure shows what was actually stored.
        assertTrue(message, message.contains("could not connect to the web site"));

        // The error button starts ErrorActivity, and the captured intent is used to build it so
        // its extras reach the screen.
        widgetView(id).findViewById(R.id.widgetErrorButton).performClick();
        Intent details = nextStarted();
        assertEquals(ErrorActivity.class.getName(), details.getComponent().getClassName());
        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class, details).setup().get();
        // The details view shows the stored message wrapped in single quotes.
        assertEquals("'" + message + "'", textOf(activity, R.id.errorDetailsText));
    }

    @Test
    public void retryButtonRefreshesWidgetThenFinishes() throws Exception {
        int id = placeWidget("89.99|-78.0|North Pole|6|0|1|1.0|extra|extra");
        update(id);
        waitFor("the error panel", () -> widgetShows(id, R.id.widgetErrorPanel));
        // After the failure, the widget's settings are switched to Buffalo, so the retry can only
        // succeed if it reads them again.
        new WidgetUpdater(app).saveWidgetInfo(id, BUFFALO);

        widgetView(id).findViewById(R.id.widgetRetryButton).performClick();
        Intent retry = nextStarted();
        assertEquals(RetryActivity.class.getName(), retry.getComponent().getClassName());
        RetryActivity activity = Robolectric.buildActivity(RetryActivity.class, retry).setup().get();
        // RetryActivity is expected both to refresh the widget and to finish itself.
        waitFor("the retried widget", () -> image(id) != null && activity.isFinishing());
        assertFalse(widgetShows(id, R.id.widgetErrorPanel));
    }

    @Test
    public void playButtonLoopsSixFramesThenResetsWidget() throws Exception {
        int id = placeWidget(BUFFALO);
        update(id);
        waitFor("the widget", () -> widgetShows(id, R.id.widgetPlayButton));

        // The play button starts LooperActivity for this widget.
        widgetView(id).findViewById(R.id.widgetPlayButton).performClick();
        Intent play = nextStarted();
        assertEquals(LooperActivity.class.getName(), play.getComponent().getClassName());
        LooperActivity looper = Robolectric.buildActivity(LooperActivity.class, play).setup().get();
        assertTrue(widgetShows(id, R.id.widgetLoopLoading));
        // The pattern accepts a non-zero number ending in 0, such as "10% Complete" or "100%
        // Complete", and rejects "0% Complete".
        waitFor("a frame's progress", () -> widgetText(id, R.id.widgetProg).matches("[1-9]\\d*0% Complete"));
        // Frames are labelled in five-minute steps from 0 to 25, which is six frames.
        waitFor("the animation", () -> widgetText(id, R.id.radarStatus).matches("(0|5|10|15|20|25) Minutes Ago"));
        assertFalse(widgetShows(id, R.id.widgetLoopLoading));

        // After 50 ticks the loop stops and the widget is refreshed.
        waitFor("the end of the loop", () -> looper.animationTimer == null);
        // After the reset, the status leaves the "Minutes Ago" form and shows a number/number form
        // again.
        waitFor("the reset widget", () -> image(id) != null && widgetText(id, R.id.radarStatus).matches("\\d+/\\d+ .*"));
    }

    @Test
    public void loopDownloadErrorToastsAndResetsWidget() throws Exception {
        int id = placeWidget("89.99|-78.0|North Pole|6|0|1|1.0|extra|extra");
        // Opened directly with the "WID" extra, without updating the widget first.
        LooperActivity looper = Robolectric.buildActivity(LooperActivity.class,
                new Intent(app, LooperActivity.class).putExtra("WID", id)).setup().get();
        waitFor("the toast", () -> "Error Downloading Animation. Check Connection or Try Again Later."
                .equals(ShadowToast.getTextOfLatestToast()));
        // The reset widget ends on the error panel because this location cannot load, and the
        // loop's timer has been cleared.
        waitFor("the reset widget", () -> widgetShows(id, R.id.widgetErrorPanel));
        assertFalse(widgetShows(id, R.id.widgetLoopLoading));
        assertNull(looper.animationTimer);
    }

    @Test
    public void tapOpensSettingsLocalRadarOrNationalMap() throws Exception {
        // For a widget with no location, MainActivity forwards to WidgetSettingsActivity with the
        // same "WID".
        int unset = placeWidget(null);
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("WID", unset)).setup();
        Intent settings = nextStarted();
        assertEquals(WidgetSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(unset, settings.getIntExtra("WID", -1));

        // For Buffalo, it forwards to the national map, passing the saved latitude and longitude
        // as "lat" and "lon".
        int buffalo = placeWidget(BUFFALO);
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("WID", buffalo)).setup();
        Intent national = nextStarted();
        assertEquals(NationalActivity.class.getName(), national.getComponent().getClassName());
        assertEquals(42.8864, national.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(-78.8784, national.getDoubleExtra("lon", 0), 1e-9);

        // For Anchorage, nothing is started: MainActivity stays, selects Anchorage in the site
        // spinner, and shows the local radar.
        int anchorage = placeWidget("61.2181|-149.9003|Anchorage, Alaska|6|0|1|1.0|extra|extra");
        MainActivity local = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("WID", anchorage)).setup().get();
        assertNull(nextStarted());
        assertEquals("Anchorage", ((Spinner) local.findViewById(R.id.radarSpinner2)).getSelectedItem().toString());
        waitFor("the local radar", () -> textOf(local, R.id.radarStatus).startsWith("At: "));
        local.findViewById(R.id.localPauseButton1).performClick();
    }

    static String textOf(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }
}
