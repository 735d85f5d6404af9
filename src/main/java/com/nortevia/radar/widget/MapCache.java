/*
 * Stores base-map tiles as JPEG files in a "maps" folder under the app's files directory. The name
 * is keyed by theme, zoom and tile x and y, so theme 0, zoom 6, tile (15, 24) becomes
 * "0_6_15_24.jpg". loadBitmap returns null when the file is absent, which tells the caller to
 * download the tile and pass it to saveBitmap.
 */
package com.nortevia.radar.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MapCache {

    private Context context;

    public MapCache(Context c) {
        context = c;
    }

    /**
     * The name is built in the same theme_zoom_x_y order as in saveBitmap, and both must stay the
     * same for saved tiles to be found; decodeFile also returns null for a file it cannot decode.
     */
    public Bitmap loadBitmap(int tx, int ty, int zoom, int theme) throws IOException {

        /****

        MapCache: bitmaps stored locally for future retrieval under this format:

        mapstyle_zoom_tilex_tiley.jpg

     ****/

        String fileName = theme + "_" + zoom + "_" + tx + "_" + ty + ".jpg";

        File cache = new File(context.getFilesDir(), "maps");

        File imagepath = new File(cache, fileName);

        if (!imagepath.exists()) {
            Log.d("RADAR_WIDGET_TAG", "MapCache: File '" + imagepath.getAbsolutePath() + " Does Not Exist. Returning Null.");
            return null;
        }

        return BitmapFactory.decodeFile(imagepath.getAbsolutePath());

    }

    public void saveBitmap(Bitmap image, int tx, int ty, int zoom, int theme) throws IOException {

        File cache =  new File(context.getFilesDir(), "maps");

        // The directory is only created when missing; if creation fails, an IOException is raised
        // for the caller to handle.
        if (!cache.exists() && !cache.mkdirs()) {
            Log.d("RADAR_WIDGET_TAG", "MapCache: Failed To Save Bitmap, Failed To Create Directory!!!");
            throw new IOException();
        }

        String fileName = theme + "_" + zoom + "_" + tx + "_" + ty + ".jpg";

        File imagepath = new File(cache, fileName);

        Log.d("RADAR_WIDGET_TAG", "MapCache: Saving Bitmap... Image Path: " + imagepath.getAbsolutePath());

        FileOutputStream os = new FileOutputStream(imagepath);
        // Written as JPEG at quality 100 to match the .jpg name; JPEG keeps no transparency.
        image.compress(Bitmap.CompressFormat.JPEG, 100, os);
        os.close();

        Log.d("RADAR_WIDGET_TAG", "MapCache: Saved Bitmap to '" + imagepath.getAbsolutePath() + ".");

    }

}
