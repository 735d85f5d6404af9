/*
 * Checks two helpers: the radar tile URL builder, and bitmap cropping to a given size or to a
 * centred square. The cropping tests use a 200 x 100 striped bitmap, so the colour at a sampled
 * pixel shows which part of the source was kept.
 */
package com.nortevia.radar;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.nortevia.radar.util.BitmapCropper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void radarTileUrlPadsMinutes() {
        // From this case, the first argument picks the host number (2), the second becomes the
        // two-digit minutes (05), and the path ends zoom/x/y as 6/15/24 from the arguments 15, 24
        // and 6.
        assertEquals("https://mesonet2.agron.iastate.edu/cache/tile.py/1.0.0/nexrad-n0r-900913-m05m/6/15/24.png",
                RadarUtils.getRadarTileUrl(2, 5, 15, 24, 6));
        assertTrue(RadarUtils.getRadarTileUrl(1, 0, 1, 1, 1).startsWith("https://mesonet1."));
        // Minutes of 0 are padded to "00", while 30 needs no padding.
        assertTrue(RadarUtils.getRadarTileUrl(1, 0, 1, 1, 1).contains("-m00m/"));
        assertTrue(RadarUtils.getRadarTileUrl(3, 30, 1, 1, 1).contains("-m30m/"));
    }

    /** 200 x 100: red left quarter, green middle half, blue right quarter. */
    private static Bitmap stripes() {
        // The pixels are row-major, so i % 200 is the column.
        int[] px = new int[200 * 100];
        for (int i = 0; i < px.length; i++) {
            int x = i % 200;
            // Columns 0 to 49 are red, 50 to 149 are green, and 150 to 199 are blue.
            px[i] = x < 50 ? Color.RED : x < 150 ? Color.GREEN : Color.BLUE;
        }
        return Bitmap.createBitmap(px, 200, 100, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void cropToSizeKeepsCentre() {
        // crop(bitmap, 50, 40) gives width 40 and height 50, so the first size is the height and
        // the second the width. The centre pixel (20, 25) must be green.
        Bitmap small = BitmapCropper.crop(stripes(), 50, 40);
        assertEquals(40, small.getWidth());
        assertEquals(50, small.getHeight());
        assertEquals(Color.GREEN, small.getPixel(20, 25));
        // A target larger than the source still comes out at the requested 400 x 300, and its
        // centre (200, 150) stays green.
        Bitmap large = BitmapCropper.crop(stripes(), 300, 400);
        assertEquals(400, large.getWidth());
        assertEquals(300, large.getHeight());
        assertEquals(Color.GREEN, large.getPixel(200, 150));
    }

    @Test
    public void cropSquareIsCentreOfShorterSide() {
        // The square takes the shorter side, 100, from the middle columns 50 to 149, which are all
        // green, so even the corners (0, 0) and (99, 99) are green.
        Bitmap sq = BitmapCropper.crop(stripes());
        assertEquals(100, sq.getWidth());
        assertEquals(100, sq.getHeight());
        assertEquals(Color.GREEN, sq.getPixel(0, 0));
        assertEquals(Color.GREEN, sq.getPixel(99, 99));
    }
}
