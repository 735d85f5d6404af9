package com.nortevia.radar.util;

import android.graphics.Bitmap;

/**
 * Cuts bitmaps to the sizes the radar views and widgets show.
 */
public class BitmapCropper {

    /**
     * Returns exactly width x height: the bitmap is scaled to cover that size, then its centre is
     * cut out. Works for targets smaller and larger than the source.
     */
    public static Bitmap crop(Bitmap bitmap, int height, int width) {
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int scaledWidth = Math.max(width, Math.round(bitmap.getWidth() * scale));
        int scaledHeight = Math.max(height, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        return Bitmap.createBitmap(scaled, (scaledWidth - width) / 2, (scaledHeight - height) / 2, width, height);
    }

    /**
     * Cuts the centre square, as wide as the shorter side.
     */
    public static Bitmap crop(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }
}
