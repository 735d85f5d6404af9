/*
 * Tests warning handling in three places: how a Warning sets its type, kind and points from an
 * event name and a polygon string; how WarningsDownloader parses an alert feed into its static
 * warnings list; and how NationalPage decides whether a point lies inside a polygon, including one
 * that crosses the 180 degree meridian. The feed test calls the private parse method by reflection
 * and records the list size through the onParsed hook.
 */
package com.nortevia.radar;

import static org.junit.Assert.*;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.nortevia.radar.activities.MainActivity;
import com.nortevia.radar.pages.NationalPage;
import com.nortevia.radar.util.LocationFinder;
import com.nortevia.radar.warnings.Warning;
import com.nortevia.radar.warnings.WarningsDownloader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WarningsTest {

    /**
     * Every warning gets the same valid polygon, so only the event name varies. The event is
     * passed as the assertion message, which shows which case failed.
     */
    private static void assertType(String event, int type, int kind) {
        Warning w = new Warning(event, "id", "30,-90 31,-91");
        assertEquals(event, type, w.type);
        assertEquals(event, kind, w.kind);
    }

    @Test
    public void typeAndKindFromEventName() {
        // Per these cases, warnings get kind 1 and the watch gets kind 0, while the type number
        // differs by event.
        assertType("Flash Flood Warning", 4, 1);
        assertType("Flood Warning", 5, 1);
        assertType("High Wind Warning", 8, 1);
        assertType("Winter Storm Watch", 7, 0);
        assertType("Severe Thunderstorm Warning", 2, 1);
        // An advisory is not recognised: it gets type 0 and no points, even though its polygon is
        // valid.
        Warning unknown = new Warning("Dense Fog Advisory", "id", "30,-90 31,-91");
        assertEquals(0, unknown.type);
        assertNull(unknown.points);
    }

    @Test
    public void badPolygonPairFallsBackToDefault() {
        // "bad" has no comma and "31.0,x" has an unreadable longitude. Each token still yields one
        // point: p[1] falls back to both defaults, while p[2] keeps 31.0 and falls back only for
        // its longitude.
        LatLng[] p = new Warning("Tornado Warning", "id", "30.1,-90.2 bad 31.0,x 30.5,-90.0").points;
        assertEquals(4, p.length);
        assertEquals(30.1, p[0].latitude, 0);
        assertEquals(-90.2, p[0].longitude, 0);
        assertEquals(LocationFinder.defaultLatitude, p[1].latitude, 0);
        assertEquals(LocationFinder.defaultLongitude, p[1].longitude, 0);
        assertEquals(31.0, p[2].latitude, 0);
        assertEquals(LocationFinder.defaultLongitude, p[2].longitude, 0);
        assertEquals(-90.0, p[3].longitude, 0);
    }

    /**
     * A null polygon leaves out the cap:polygon element, which models an entry without a shape.
     */
    private static String entry(String id, String event, String polygon) {
        return "<entry><id>" + id + "</id><cap:event>" + event + "</cap:event>"
                + (polygon == null ? "" : "<cap:polygon>" + polygon + "</cap:polygon>") + "</entry>";
    }

    @Test
    public void feedParseKeepsShownWarningsInReverseOrder() throws Exception {
        // Only A (tornado warning) and E (winter storm watch) are expected to be kept. B (flood
        // warning), C (advisory) and D (no polygon) are dropped.
        String feed = "<?xml version='1.0'?><feed><id>feed</id>"
                + entry("A", "Tornado Warning", "30,-90 31,-91 30,-91")
                + entry("B", "Flood Warning", "30,-90 31,-91 30,-91")
                + entry("C", "Dense Fog Advisory", "30,-90 31,-91 30,-91")
                + entry("D", "High Wind Warning", null)
                + entry("E", "Winter Storm Watch", "40,-75 41,-76 40,-76")
                + "</feed>";
        final List<Integer> seen = new ArrayList<>();
        // The hook records warnings.size() each time it runs. The final [2] shows it ran once,
        // after the whole feed had been parsed.
        WarningsDownloader.onParsed = () -> seen.add(WarningsDownloader.warnings.size());
        try {
            // parse is static, so it is invoked with a null receiver after being made accessible.
            Method parse = WarningsDownloader.class.getDeclaredMethod("parse", InputStream.class, Context.class);
            parse.setAccessible(true);
            parse.invoke(null, new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)),
                    RuntimeEnvironment.getApplication());
        } finally {
            // The hook is reset in finally, so later tests do not record into this list.
            WarningsDownloader.onParsed = null;
        }
        ArrayList<Warning> w = WarningsDownloader.warnings;
        assertEquals(2, w.size());
        // E comes before A, which is the reverse of their order in the feed.
        assertEquals("E", w.get(0).id);
        assertEquals("40,-75 41,-76 40,-76", w.get(0).polygon);
        assertEquals("A", w.get(1).id);
        assertEquals(List.of(2), seen);
    }

    @Test
    public void insidePolygonIncludingAntimeridian() {
        // Cleared before NationalPage is constructed, so the page is not tied to an activity left
        // by another test.
        MainActivity.currentActivity = null;
        NationalPage page = new NationalPage();
        // A square from latitude 30 to 40 and longitude -100 to -90. A point east of it and a
        // point north of it must both be outside.
        LatLng[] square = {new LatLng(40, -100), new LatLng(40, -90), new LatLng(30, -90), new LatLng(30, -100)};
        assertTrue(page.isInsidePolygon(square, new LatLng(35, -95)));
        assertFalse(page.isInsidePolygon(square, new LatLng(35, -85)));
        assertFalse(page.isInsidePolygon(square, new LatLng(45, -95)));
        // This box spans longitudes 179 to -179 across the meridian, 2 degrees wide. 179.5 and
        // -179.5 are inside, while 178 is outside even though it lies numerically between -179 and
        // 179.
        LatLng[] across = {new LatLng(10, 179), new LatLng(10, -179), new LatLng(-10, -179), new LatLng(-10, 179)};
        assertTrue(page.isInsidePolygon(across, new LatLng(0, 179.5)));
        assertTrue(page.isInsidePolygon(across, new LatLng(0, -179.5)));
        assertFalse(page.isInsidePolygon(across, new LatLng(0, 178)));
    }
}
