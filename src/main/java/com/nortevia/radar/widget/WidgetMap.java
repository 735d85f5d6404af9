/*
 * Builds a 512x512 widget image centered on a latitude and longitude. The coordinates are
 * converted to Web Mercator tile indices plus a fractional offset. A 3x3 grid of 256-pixel map
 * tiles and radar tiles around the center tile is drawn into two 768x768 bitmaps, with the radar
 * drawn at the requested alpha. A 512 window is then cut out so that the location falls at its
 * center, where a marker dot is drawn. Each tile is read from its file cache first and downloaded
 * when missing, and only map tiles are saved back after download.
 */
package com.nortevia.radar.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.nortevia.radar.RadarUtils;
import com.nortevia.radar.util.ImageLoader;

import java.io.IOException;
import java.util.Random;

public class WidgetMap {

    /**
     * alpha is a 0 to 1 fraction scaled to 0 to 255 paint alpha, so 0.5 gives 127.
     */
    public static Bitmap composeMap(double lat, double lng, int zoom, int minutes, int theme, double alpha, Context context) throws IOException {
        double[] xTileCoord = longitudeToTile(lng, zoom);
        double[] yTileCoord = latitudeToTile(lat, zoom);

        int xCountTile = (int) xTileCoord[0];
        int yCountTile = (int) yTileCoord[0];

        double pxX = xTileCoord[1];
        double pxY = yTileCoord[1];

        Log.v("RADAR_WIDGET_TAG", "WM: CenterX: " + xCountTile);
        Log.v("RADAR_WIDGET_TAG", "WM: CenterY: " + yCountTile);

        // The map layer is opaque, so RGB_565 is enough; the radar layer uses ARGB_8888 to keep
        // its transparency.
        Bitmap baseTiles = Bitmap.createBitmap(768, 768, Bitmap.Config.RGB_565);
        Canvas baseCanvas = new Canvas(baseTiles);

        Bitmap radar = Bitmap.createBitmap(768, 768, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(radar);

        Bitmap radarTile;
        Bitmap mapTile;

        for (int r=0; r<=2; r++) {
            for (int c = 0; c <= 2; c++) { // 0, 1, 2 --

                Rect src = new Rect(0, 0, 256, 256);
                Rect dst = new Rect(c * 256, r * 256, (c * 256) + 256, (r * 256) + 256);

                // c and r run from 0 to 2, so subtracting 1 gives tile offsets of -1, 0 and 1
                // around the center tile.
                int specx = xCountTile + c - 1;
                int specy = yCountTile + r - 1;

                mapTile = getMapTile(specx, specy, zoom, theme, context);

                baseCanvas.drawBitmap(mapTile, src, dst, null);

                Paint paint = new Paint();
                paint.setAlpha((int) (alpha*255.0));

                radarTile = getRadarTile(specx, specy, zoom, minutes, context);

                canvas.drawBitmap(radarTile, src, dst, paint);
            }
        }

        Bitmap completeMap = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565);
        Canvas composite = new Canvas(completeMap);

        // The center tile sits at pixels 256 to 512 of the 768 grid, so a window starting at the
        // fractional offset puts the location at output pixel 256. With pxX 0.25, mapx is 64, the
        // point is at 320 in the grid, and it lands at 320 - 64 = 256.
        int mapx = (int) (pxX * 256);
        int mapy = (int) (pxY * 256);

        int imgSize = 512;

        Rect src_comp = new Rect(mapx, mapy, mapx + imgSize, mapy + imgSize);
        Rect dst_comp = new Rect(0, 0, imgSize, imgSize);

        composite.drawBitmap(baseTiles, src_comp, dst_comp, null);
        // No paint is needed here because the radar pixels already carry the alpha applied when
        // the grid was drawn.
        composite.drawBitmap(radar, src_comp, dst_comp, null);

        /** draw point at center of map **/
        Paint p = new Paint();
        // The marker is a filled blue circle of radius 8 at the center with a 2-pixel light grey
        // outline drawn over it.
        p.setStyle(Paint.Style.FILL);
        p.setARGB(255, 0, 153, 255);
        composite.drawCircle(256, 256, 8, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2.0f);
        p.setARGB(230, 230, 230, 230);
        composite.drawCircle(256, 256, 8, p);
        /** end draw point at center of map **/


        return completeMap;
    }

    /**
     * A cache miss downloads the tile from RadarUtils.getMapUrl and tries to save it; a failed
     * save is only logged, and the downloaded tile is still returned.
     */
    public static Bitmap getMapTile(int x, int y, int zoom, int theme, Context appContext) throws IOException {

        Bitmap ret;

        MapCache cache = new MapCache(appContext);
        ret = cache.loadBitmap(x, y, zoom, theme);

        if (ret == null) {

            String url = RadarUtils.getMapUrl(x, y, zoom, theme);

            ret = ImageLoader.downloadBitmap(url);

            try {
                cache.saveBitmap(ret, x, y, zoom, theme);
            } catch (Exception e) {
                Log.d("RADAR_WIDGET_TAG", "WidgetMap: Failed to save bitmap to cache. Stack trace printed. Message: " + e.getMessage() + ", Cause: " + e.getCause());
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Radar tiles are looked up in RadarCache, but a downloaded tile is not saved back there.
     */
    public static Bitmap getRadarTile(int x, int y, int zoom, int minutes, Context appContext) throws IOException {

        Bitmap ret;
        RadarCache cache = new RadarCache(appContext);
        ret = cache.loadImage(x, y, zoom);

        if (ret == null) {

            Random ran = new Random();

            // nextInt(3) + 1 gives 1, 2 or 3 as the first argument, chosen at random on each
            // download.
            String url = RadarUtils.getRadarTileUrl(ran.nextInt(3) + 1, minutes, x, y, zoom);

            Log.d("RADAR_WIDGET_TAG", "WidgetMap: Downloading Radar Image From URL: '" + url + "'");

            ret = ImageLoader.downloadBitmap(url);
        }

        return ret;
    }

    /**
     * Returns {tile row, fraction within it} using y = (1 - ln((1 + sin φ) / (1 - sin φ)) / (2π))
     * / 2 × 2^zoom. At latitude 0 and zoom 1, this gives 0.5 × 2 = 1.0, so row 1 with fraction 0.
     */
    private static double[] latitudeToTile(double lat, int zoom) {

        /** Longitude/Latitude range workaround... **/
        if (lat>90) {
            // A value just past 90 is folded back, so 100 becomes -80.
            lat -= 180; //not true if lat > 270, but shouldn't ever be...
        }

        if (lat<-90) {
            lat += 180;
        }
        /*****/

        double rlat = (lat * Math.PI) / 180;

        double ll = (1-(0.5*(Math.log((1+Math.sin(rlat))/(1 - Math.sin(rlat))))/Math.PI))/2 * Math.pow(2, zoom);

        double[] ya = new double[2];
        ya[0] = Math.floor(ll);
        ya[1] = ll-ya[0];
        return ya;
    }

    /**
     * Returns {tile column, fraction within it}. At longitude -100 and zoom 3, (80 / 360) × 8 =
     * 1.777, so column 1 with fraction 0.777, which is about 199 pixels.
     */
    private static double[] longitudeToTile(double lng, int zoom) {

        /** Longitude/Latitude range workaround... **/
        if (lng>180) {
            // A value just past 180 wraps around, so 190 becomes -170.
            lng -= 360; //not true if lng > 360, but shouldn't ever be...
        }

        if (lng<-180) {
            lng += 360;
        }
        /*****/

        double xc = ((lng+180)/(360) * Math.pow(2, zoom));
        double[] xa = new double[2];
        xa[0] = Math.floor(xc);
        xa[1] = xc-xa[0]; //the decimal part of the eventual xcoord
        /*
        * xa = {xcoord_floor_tile, float} where float = number of fraction of tile before xcoordtile
        * NOTE: must multiply fraction to make sure it is worth #tiles * 256px... so Number of Pixels (px) before xcoord
        * */

        return xa;
    }
}
