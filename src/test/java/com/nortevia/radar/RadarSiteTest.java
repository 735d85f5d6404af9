/*
 * Checks RadarSite lookups against the site list read through the application context:
 * nearest-site search with and without the desperate flag, lookup by id and by name, and filtering
 * by region.
 */
package com.nortevia.radar;

import static org.junit.Assert.*;

import com.nortevia.radar.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadarSiteTest {

    @Before
    public void useAppAssets() {
        // Clears any current activity and points RadarSite at the Robolectric application, so
        // every lookup reads the app's own assets.
        MainActivity.currentActivity = null;
        RadarSite.appContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void findNearestSkipsCloseSiteWhenDesperate() {
        // The point 42.94, -78.74 lies close to Buffalo's site, so the non-desperate search
        // returns BUF.
        assertEquals("BUF", RadarSite.findNearest(42.94, -78.74, false).id);
        // State College PA is the nearest site after Buffalo itself (~1 km away)
        assertEquals("CCX", RadarSite.findNearest(42.94, -78.74, true).id);
    }

    @Test
    public void findByIdAndName() {
        RadarSite buf = RadarSite.findById("BUF");
        assertEquals("Buffalo", buf.name);
        assertEquals("NY", buf.region);
        assertEquals("BGM", RadarSite.findByName("Binghamton").id);
        // findById matches only ids and findByName matches only names, so passing one in place of
        // the other returns null.
        assertNull(RadarSite.findById("Buffalo"));
        assertNull(RadarSite.findByName("BUF"));
    }

    @Test
    public void loadSitesFiltersByRegion() {
        List<String> ids = new ArrayList<>();
        for (RadarSite s : RadarSite.loadSites("NY")) {
            assertEquals("NY", s.region);
            ids.add(s.id);
        }
        // The order is asserted as well, so loadSites keeps the list's own order rather than
        // sorting by id.
        assertEquals(List.of("ENX", "BGM", "BUF", "TYX", "OKX"), ids);
    }
}
