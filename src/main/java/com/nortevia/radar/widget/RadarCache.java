/*
 * Reads radar tiles from a "radar" folder under the app's files directory, with files named
 * zoom_x_y.png, such as "6_15_24.png", and can empty that folder. The key has no time component,
 * so each tile position holds one image. loadImage returns null when the file is absent.
 */
package com.nortevia.radar.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;

public class RadarCache {

    private Context context;

    public RadarCache(Context c) {
        context = c;
    }

    public Bitmap loadImage(int x, int y, int zoom) {

        /****

         RadarCache: bitmaps stored locally for future retrieval under this format:

         zoom_x_y.png

         ****/

        Log.v("RADAR_WIDGET_TAG", "Opening Image");

        String fileName = zoom + "_" + x + "_" + y + ".png";

        File cache = new File(context.getFilesDir(), "radar");

        File imagepath = new File(cache, fileName);

        if (!imagepath.exists()) {
            Log.e("RADAR_WIDGET_TAG", "RadarCache: File '" + imagepath.getAbsolutePath() + " Does Not Exist. Returning Null.");
            return null;
        }

        // Decoding as ARGB_8888 keeps the alpha channel, so transparent parts of the radar let the
        // map underneath show through.
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeFile(imagepath.getAbsolutePath(), bfo);
    }

    public void clear() {
        try {
            File cacheDirectory = new File(context.getFilesDir(), "radar");

            // listFiles returns null when the folder does not exist, and the resulting
            // NullPointerException is caught and logged below; the result of each delete is
            // ignored.
            for (File file : cacheDirectory.listFiles()) {
                file.delete();
            }

            Log.v("RADAR_WIDGET_TAG", "RadarCache: Deleting files stored locally--all files cleared.");

        } catch (Exception e) {
            Log.e("RADAR_WIDGET_TAG", "ERROR log: RadarCache: Files Clear Failed. Printing Stack Trace and NOT re-throwing the exception.");
            e.printStackTrace();
        }
    }

}
