/*
 * Robolectric tests for the widget code. They check how SavedLocation reads and writes its
 * pipe-separated string. They reach WidgetMap's private tile helpers by reflection and check the
 * tile number and in-tile fraction each gives. They also check that MapCache writes a tile bitmap
 * to app storage under a file named from its four numbers and reads it back.
 */
package com.nortevia.radar;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.nortevia.radar.widget.MapCache;
import com.nortevia.radar.widget.SavedLocation;
import com.nortevia.radar.widget.WidgetMap;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void parseReadsIndicatorAndAlphaSlots() {
        // The seventh slot here is text, not a number, and the test expects alpha to fall back to
        // 1.0 while the trailing slots are ignored.
        SavedLocation a = SavedLocation.parse("40.5|-75.25|Home|7|2|0|extra|extra|extra");
        assertEquals(40.5, a.latitude, 0);
        assertEquals(-75.25, a.longitude, 0);
        assertEquals("Home", a.name);
        assertEquals(7, a.zoom);
        assertEquals(2, a.layer);
        assertEquals(0, a.enabled);
        assertEquals(1.0, a.alpha, 0);
        // A sixth slot of false is expected to read as enabled 1, and a numeric seventh slot as
        // the alpha.
        SavedLocation b = SavedLocation.parse("1|2|Work|6|0|false|0.4");
        assertEquals(1, b.enabled);
        assertEquals(0.4, b.alpha, 0);
    }

    @Test
    public void serializeThenParseRoundTrips() {
        String s = new SavedLocation(42.94, -78.74, "Buffalo", 8, 1, 0, 0.35).serialize();
        // Seven values are expected to serialize into nine slots, the last two the literal text
        // extra.
        assertEquals("42.94|-78.74|Buffalo|8|1|0|0.35|extra|extra", s);
        SavedLocation p = SavedLocation.parse(s);
        assertEquals(s, p.serialize());
    }

    /**
     * Looks up a private static WidgetMap method taking a double and a zoom by name; the tests
     * expect it to return the whole tile number and the fraction into that tile.
     */
    private static double[] tile(String name, double v, int zoom) throws Exception {
        Method m = WidgetMap.class.getDeclaredMethod(name, double.class, int.class);
        m.setAccessible(true);
        return (double[]) m.invoke(null, v, zoom);
    }

    @Test
    public void tileNumbersAndOffsets() throws Exception {
        // At zoom 2 there are 4 columns of 90 degrees each, so -90 gives (-90+180)/360*4 = 1.0,
        // tile 1 with fraction 0; 270 gives 5.0 and is expected to wrap to the same column.
        assertArrayEquals(new double[]{1, 0}, tile("longitudeToTile", -90, 2), 1e-12);
        assertArrayEquals(new double[]{1, 0}, tile("longitudeToTile", 270, 2), 1e-12);
        // Latitude 0 lies halfway down the 2-row grid of zoom 1, so it starts row 1.
        assertArrayEquals(new double[]{1, 0}, tile("latitudeToTile", 0, 1), 1e-12);
        // Buffalo, NY at zoom 6
        assertArrayEquals(new double[]{18, 0.0017777777}, tile("longitudeToTile", -78.74, 6), 1e-9);
        // The longitude above follows from (-78.74+180)/360*64 = 18.00178; here the Mercator
        // formula puts 42.94 degrees at about y = 23.531 of 64 rows.
        assertArrayEquals(new double[]{23, 0.5313323809}, tile("latitudeToTile", 42.94, 6), 1e-9);
    }

    @Test
    public void mapCacheSavesTileUnderItsKey() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        MapCache cache = new MapCache(c);
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(Color.rgb(200, 40, 40));
        cache.saveBitmap(tile, 15, 24, 6, 2);
        assertTrue(new File(c.getFilesDir(), "maps/2_6_15_24.jpg").exists());
        Bitmap back = cache.loadBitmap(15, 24, 6, 2);
        assertEquals(256, back.getWidth());
        assertEquals(256, back.getHeight());
        int px = back.getPixel(128, 128);
        // The tolerance of 3 leaves room for the small colour shift that lossy JPEG compression
        // can cause.
        assertEquals(200, Color.red(px), 3);
        assertEquals(40, Color.green(px), 3);
        // Changing only the last number, or swapping the first two, must miss and give null, so
        // every number and its position are part of the key.
        assertNull(cache.loadBitmap(15, 24, 6, 1));
        assertNull(cache.loadBitmap(24, 15, 6, 2));
    }
}
