/*
 * Drives MainActivity in local radar mode and follows its progress through the radarStatus text.
 * open() builds the activity for a site id and records every later status text in statuses.
 * loadsSixFrames clears that list and ShadowLog and runs a user action. It then checks the Loading
 * sequence, the six bitmaps in RadarViewer.frames, the shown image, and one LOCAL_RADAR log per
 * frame index. RadarViewer keeps its frames and loop timer in static fields, so resetApp clears
 * the frames before each test and stopLoop replaces the timer after it.
 */
package com.nortevia.radar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nortevia.radar.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.stream.Collectors;

/** Jobs 11 and 12: the local radar (MainActivity with "RID_LOCAL_RADAR") and the radar-unavailable dialog. */
@RunWith(RobolectricTestRunner.class)
public class LocalRadarJobTest extends JobTestSupport {

    private MainActivity a;
    /**
     * Holds every text radarStatus takes after open(), in order. Only loadsSixFrames clears it, so
     * waits such as the first-frame one see the whole history.
     */
    private final List<String> statuses = new ArrayList<>();

    @After
    public void stopLoop() { // RadarViewer's loop timer is static
        // A cancelled Timer ends its thread and takes no new tasks, so a fresh daemon timer is put
        // in its place for the next test.
        if (RadarViewer.timer != null) RadarViewer.timer.cancel();
        RadarViewer.timer = new Timer(true);
    }

    private void open(String rid) {
        // The watcher is added after setup() has resumed the activity, so status texts set during
        // create and resume are not recorded.
        a = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("RID_LOCAL_RADAR", rid)).setup().get();
        ((TextView) a.findViewById(R.id.radarStatus)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(Editable s) { statuses.add(s.toString()); }
        });
    }

    private String status() { return ((TextView) a.findViewById(R.id.radarStatus)).getText().toString(); }

    /**
     * Any status from At: 1/6 to At: 6/6 counts as the loop running over six frames.
     */
    private void waitForLoop() throws Exception { waitFor("the radar loop", () -> status().matches("At: [1-6]/6")); }

    /** Does the user's action, then checks the reload: "Loading...", six "Loading... n/6", the loop over six frames of the site. */
    private void loadsSixFrames(String rid, Runnable userAction) throws Exception {
        statuses.clear();
        ShadowLog.clear();
        userAction.run();
        // The action must set Loading... before it returns, since the first recorded status is
        // read straight after.
        assertEquals("Loading...", statuses.get(0));
        waitForLoop();
        // Other statuses, such as the At: texts, are filtered out. The Loading... n/6 texts must
        // then appear once each and in order.
        assertEquals(Arrays.asList("Loading... 1/6", "Loading... 2/6", "Loading... 3/6", "Loading... 4/6",
                "Loading... 5/6", "Loading... 6/6"),
                statuses.stream().filter(s -> s.startsWith("Loading... ")).collect(Collectors.toList()));
        assertEquals(6, RadarViewer.frames.size());
        ImageView image = a.findViewById(R.id.radarImage2);
        // The bitmap on radarImage2 must be one of the newly loaded frames, not one left over from
        // the earlier load.
        assertTrue(RadarViewer.frames.contains(((BitmapDrawable) image.getDrawable()).getBitmap()));
        // Each log message is split on the site, the N0R product and index=. Messages that split
        // into exactly two parts give their index, so ...rid=BUF&product=N0R&index=3 gives 3. The
        // indices must come as 0 through 5 in order.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), ShadowLog.getLogsForTag("LOCAL_RADAR").stream()
                .map(l -> l.msg.split("rid=" + rid + "&product=N0R&index=")).filter(p -> p.length == 2)
                .map(p -> Integer.valueOf(p[1])).collect(Collectors.toList()));
    }

    /** A user's choice in a spinner: the spinner takes it, and tells its listener at the next layout. */
    private void choose(int spinnerId, String item) {
        Spinner spinner = a.findViewById(spinnerId);
        // getPosition gives -1 for an unknown item. Requiring a position above 0 also rules out
        // the first entry, which setSelection might not treat as a change.
        int position = ((ArrayAdapter<CharSequence>) spinner.getAdapter()).getPosition(item);
        assertTrue(item, position > 0);
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sleeping lets the timer thread post its frame steps, and idling then runs them on the main
     * looper.
     */
    private static void idleAfter(long ms) throws Exception { Thread.sleep(ms); shadowOf(Looper.getMainLooper()).idle(); }

    private int pauseIcon() {
        // Reads the resource id the pause button's drawable was made from, which tells the play
        // icon from the pause icon.
        return shadowOf(((ImageView) a.findViewById(R.id.localPauseButton1)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void siteFromIntentIsPreselectedLoadsSixFramesLoopsAndRefreshes() throws Exception {
        open("BUF");
        assertEquals("NY", ((Spinner) a.findViewById(R.id.radarSpinner1)).getSelectedItem().toString());
        assertEquals("Buffalo", ((Spinner) a.findViewById(R.id.radarSpinner2)).getSelectedItem().toString());
        waitForLoop();
        loadsSixFrames("BUF", a.findViewById(R.id.localRefreshButton)::performClick);

        // Choosing a state refills the site spinner, and choosing Dallas/Fort Worth in it must
        // reload from FWS.
        choose(R.id.radarSpinner1, "TX");
        loadsSixFrames("FWS", () -> choose(R.id.radarSpinner2, "Dallas/Fort Worth"));
    }

    @Test
    public void pauseStopsLoopPlayResumesAndRefreshWorksWhilePaused() throws Exception {
        open("BUF");
        waitForLoop();
        a.findViewById(R.id.localPauseButton1).performClick();
        assertEquals(R.drawable.btn_play, pauseIcon());
        // While paused, the status is read after 300 ms and must hold still through another 700
        // ms.
        idleAfter(300);
        String stopped = status();
        idleAfter(700);
        assertEquals(stopped, status());

        a.findViewById(R.id.localPauseButton1).performClick();
        assertEquals(R.drawable.btn_pause, pauseIcon());
        waitFor("the loop to move on", () -> !status().equals(stopped));

        a.findViewById(R.id.localPauseButton1).performClick();
        loadsSixFrames("BUF", a.findViewById(R.id.localRefreshButton)::performClick);

        // Paused and played again while a reload has only its first frame.
        waitFor("the last frame", () -> status().equals("At: 6/6"));
        a.findViewById(R.id.localPauseButton1).performClick();
        // Leaves only the first frame, as during a reload, so playing must then loop over that
        // single frame.
        RadarViewer.frames.subList(1, 6).clear();
        a.findViewById(R.id.localPauseButton1).performClick();
        waitFor("the one frame", () -> status().equals("At: 1/1"));
    }

    @Test
    public void productChosenWhileLoadingReplacesThatDownload() throws Exception {
        open("BUF");
        // The product is changed while the first download is still under way.
        waitFor("the first frame", () -> statuses.contains("Loading... 1/6"));
        ShadowLog.clear();
        choose(R.id.typeSpinner, "Long Range");
        waitForLoop();
        assertEquals(6, RadarViewer.frames.size());
        // Collecting into a set and using containsAll accepts repeats and any order. It only
        // requires that each index from 0 to 5 was requested with N0Z.
        assertTrue(ShadowLog.getLogsForTag("LOCAL_RADAR").stream().map(l -> l.msg.split("rid=BUF&product=N0Z&index="))
                .filter(p -> p.length == 2).map(p -> Integer.valueOf(p[1])).collect(Collectors.toSet())
                .containsAll(Arrays.asList(0, 1, 2, 3, 4, 5)));
    }

    @Test
    public void siteOutOfServiceOffersNearestOtherSiteWithItsStatus() throws Exception {
        // The expected outage text is the ENX line of the server's data file, with the four
        // characters ENX| cut off and each literal backslash-n turned into a newline.
        String outage = Files.readAllLines(Paths.get("stubs/data/outages.txt")).stream()
                .filter(l -> l.startsWith("ENX|")).findFirst().get().substring(4).replace("\\n", "\n");
        open("ENX"); // Albany, NY: the server answers 599 px wide frames
        // Polls until any dialog exists, then takes the latest one as the unavailable dialog.
        waitFor("the unavailable dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Radar temporarily out of service.", status());
        assertEquals("For now, you can use temporary radar from Binghamton, NY",
                ((TextView) d.findViewById(R.id.unavailableAltTextView)).getText().toString());
        TextView statusView = d.findViewById(R.id.unavailableStatusTextView);
        // The status text fills in after the dialog appears, so it is polled as well.
        waitFor("the radar's status text", () -> statusView.getText().toString().contains(outage));

        // Pressing the alternative button must reload from BGM, close the dialog and toast the new
        // site.
        loadsSixFrames("BGM", d.findViewById(R.id.unavailableAltBtn)::performClick);
        assertFalse(d.isShowing());
        assertEquals("Alternative radar from: Binghamton", ShadowToast.getTextOfLatestToast());
    }
}
