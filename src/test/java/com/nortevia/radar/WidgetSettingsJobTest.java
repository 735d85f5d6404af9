/*
 * Tests the widgets page and the picker for a single widget. The page lists placed widgets by
 * saved name, refreshes them, opens the picker for a tapped entry, guides the user to the home
 * screen, and forwards straight to the picker when opened with a "WID" extra. Picker tests cover
 * saving the device location and geocoding a typed place, with places outside the US rejected.
 * Option buttons save at once, while opacity is saved only when the activity is torn down. Results
 * are read back by parsing the widget's saved string with SavedLocation.
 */
package com.nortevia.radar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortevia.radar.activities.WidgetPickerActivity;
import com.nortevia.radar.activities.WidgetSettingsActivity;
import com.nortevia.radar.widget.SavedLocation;
import com.nortevia.radar.widget.WidgetUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** Jobs 6 and 7: the widgets page and a widget's picker. */
@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsJobTest extends JobTestSupport {

    private WidgetPickerActivity picker(int id) {
        // Builds the picker for the widget id and takes it through resume.
        return Robolectric.buildActivity(WidgetPickerActivity.class,
                new Intent(app, WidgetPickerActivity.class).putExtra("WID", id)).setup().get();
    }

    private SavedLocation saved(int id) {
        // Reads the saved string afresh on every call, so it reflects each save made since the
        // last check.
        return SavedLocation.parse(new WidgetUpdater(app).getWidgetInfo(id));
    }

    @Test
    public void widgetsPageListsUpdatesAndGuides() throws Exception {
        int id = placeWidget(WidgetJobTest.BUFFALO);
        WidgetSettingsActivity page = Robolectric.buildActivity(WidgetSettingsActivity.class).setup().get();
        ListView list = page.findViewById(R.id.widgetsList);
        // The adapter is set once the list has loaded, and the wait requires exactly the one
        // placed widget.
        waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Buffalo, New York", list.getAdapter().getItem(0));

        View loading = page.findViewById(R.id.widgetsLoadingFrame);
        // Updating shows the loading frame at once and sets it to GONE when the refresh ends.
        page.findViewById(R.id.updateWidgetsButton).performClick();
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitFor("the refreshed widgets", () -> loading.getVisibility() == View.GONE);

        // Tapping a row opens the picker for that row's widget id.
        shadowOf(list).performItemClick(0);
        Intent pick = nextStarted();
        assertEquals(WidgetPickerActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(id, pick.getIntExtra("WID", -1));

        page.findViewById(R.id.newButton).performClick();
        // The new button shows a guide dialog. Its home button closes the dialog and starts an
        // intent with the home category.
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        guide.findViewById(R.id.homeScreenButton).performClick();
        assertFalse(guide.isShowing());
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));

        page.findViewById(R.id.widgetsBackButtonInBlueBar).performClick();
        assertTrue(page.isFinishing());

        // When the page is opened with a "WID" extra, it starts the picker for that id straight
        // away.
        Robolectric.buildActivity(WidgetSettingsActivity.class,
                new Intent(app, WidgetSettingsActivity.class).putExtra("WID", id)).setup();
        assertEquals(id, nextStarted().getIntExtra("WID", -1));
    }

    @Test
    public void findMeSavesTheDeviceLocation() throws Exception {
        int id = placeWidget(null);
        // placeDevice returns the location it set, which is then fed to the providers below.
        Location here = placeDevice(app);
        WidgetPickerActivity activity = picker(id);
        activity.findViewById(R.id.pickerAutoButton).performClick();
        // The loading panel stays visible while the picker waits for a fix.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pickerLoadingPanel).getVisibility());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The fix is sent to every provider, so whichever one the picker listens to receives it.
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).simulateLocation(provider, here);
        }
        waitFor("the saved location", activity::isFinishing);
        // A widget that had no settings ends up with the looked-up name, alpha 1.0 and enabled 1.
        assertEquals("Buffalo, New York", saved(id).name);
        assertEquals(42.8864, saved(id).latitude, 1e-9);
        assertEquals(1.0, saved(id).alpha, 0);
        assertEquals(1, saved(id).enabled);

        // With GPS disabled, the picker shows the location-off message instead of waiting for a
        // fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        WidgetPickerActivity off = picker(id);
        off.findViewById(R.id.pickerAutoButton).performClick();
        assertTrue(messageBoxText().startsWith("Location is turned off"));
    }

    @Test
    public void customPlaceIsGeocodedAndLimitedToUs() throws Exception {
        int id = placeWidget(WidgetJobTest.BUFFALO);
        WidgetPickerActivity activity = picker(id);
        activity.findViewById(R.id.pickerCustomButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pickerCustomPanel).getVisibility());
        EditText box = activity.findViewById(R.id.pickerTextBox);

        // Before any geocoder result is set in this test, the search is expected to fail with the
        // could-not-locate message.
        box.setText("nowhere at all");
        activity.findViewById(R.id.pickerOkButton).performClick();
        assertTrue(messageBoxText().startsWith("We couldn't locate the term you entered"));

        // A result with country code CA is rejected.
        DeviceGeocoder.results = Collections.singletonList(address("Toronto", "Ontario", "CA", 43.65, -79.38));
        activity.findViewById(R.id.pickerOkButton).performClick();
        assertTrue(messageBoxText().startsWith("Sorry, but we do not support locations outside of the US"));
        // A result with no locality, region or country, out at sea, is rejected as well, and the
        // saved Buffalo place stays unchanged.
        DeviceGeocoder.results = Collections.singletonList(address(null, null, null, 30.0, -140.0)); // open sea
        activity.findViewById(R.id.pickerOkButton).performClick();
        assertTrue(messageBoxText().startsWith("Sorry, but we do not support locations outside of the US"));
        assertEquals("Buffalo, New York", saved(id).name);

        DeviceGeocoder.results = Collections.singletonList(address("Denver", "Colorado", "US", 39.7392, -104.9903));
        // Text ending in a newline submits the search without pressing OK.
        box.setText("Denver, CO\n");
        waitFor("the saved place", activity::isFinishing);
        // The saved name is built as locality, comma, region, as in "Denver, Colorado".
        assertEquals("Denver, Colorado", saved(id).name);
        assertEquals(-104.9903, saved(id).longitude, 1e-9);
    }

    @Test
    public void optionsAreSavedAndBackCancelsFirst() throws Exception {
        int id = placeWidget(WidgetJobTest.BUFFALO);
        ActivityController<WidgetPickerActivity> controller = Robolectric.buildActivity(WidgetPickerActivity.class,
                new Intent(app, WidgetPickerActivity.class).putExtra("WID", id)).setup();
        WidgetPickerActivity activity = controller.get();
        // For Buffalo, the options panel is hidden, so the option controls can be used.
        assertEquals(View.GONE, activity.findViewById(R.id.pickerOptionsLoadingPanel).getVisibility());
        // Each option click saves at once. High sets zoom 8, Sat sets layer 2, and the Li box
        // turns enabled from 1 to 0.
        activity.findViewById(R.id.pickerHighButton).performClick();
        assertEquals(8, saved(id).zoom);
        activity.findViewById(R.id.pickerSatButton).performClick();
        assertEquals(2, saved(id).layer);
        activity.findViewById(R.id.pickerLiBox).performClick();
        assertEquals(0, saved(id).enabled);

        activity.findViewById(R.id.pickerCustomButton).performClick();
        // Back with the custom panel open closes only the panel. After cancel, a second back
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.pickerCustomPanel).getVisibility());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.pickerCancelButton).performClick();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        ((SeekBar) activity.findViewById(R.id.pickerOpacitySlider)).setProgress(40);
        // Moving the slider to 40 does not save yet; the alpha becomes 40 / 100 = 0.4 only once
        // the activity is paused, stopped and destroyed.
        assertEquals(1.0, saved(id).alpha, 0);
        controller.pause().stop().destroy();
        assertEquals(0.4, saved(id).alpha, 1e-9);

        // For Anchorage, the options text reports that options are unavailable and the zoom group
        // is hidden. The slider is not moved, so destroying the activity keeps alpha 0.5.
        int alaska = placeWidget("61.2181|-149.9003|Anchorage, Alaska|7|1|1|0.5|extra|extra");
        controller = Robolectric.buildActivity(WidgetPickerActivity.class,
                new Intent(app, WidgetPickerActivity.class).putExtra("WID", alaska)).setup();
        WidgetPickerActivity far = controller.get();
        assertEquals("Additional Customization Options Not Available Outside Contiguous U.S.",
                ((TextView) far.findViewById(R.id.pickerOptionsLoadingText)).getText().toString());
        assertEquals(View.GONE, far.findViewById(R.id.pickerZoomRadioGroup).getVisibility());
        controller.pause().stop().destroy();
        assertEquals(0.5, saved(alaska).alpha, 0);

        // The place can still be changed, keeping its options.
        far = picker(alaska);
        far.findViewById(R.id.pickerCustomButton).performClick();
        assertEquals(View.VISIBLE, far.findViewById(R.id.pickerCustomPanel).getVisibility());
        DeviceGeocoder.results = Collections.singletonList(address("Denver", "Colorado", "US", 39.7392, -104.9903));
        ((EditText) far.findViewById(R.id.pickerTextBox)).setText("Denver, CO\n");
        waitFor("the saved place", far::isFinishing);
        // The saved string keeps the earlier options after the new place's coordinates and name.
        assertTrue(new WidgetUpdater(app).getWidgetInfo(alaska).startsWith("39.7392|-104.9903|Denver, Colorado|7|1|1|0.5|"));
    }
}
