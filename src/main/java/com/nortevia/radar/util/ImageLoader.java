/*
 * Downloads an image over HTTP and decodes it into a Bitmap on the calling thread, blocking until
 * the body is read, so Android does not allow it on the main thread.
 */
package com.nortevia.radar.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader {
    public static Bitmap downloadBitmap(String urlString) throws IOException {
        return downloadBitmapFromUrl(new URL(urlString));
    }
    public static Bitmap downloadBitmapFromUrl(URL url) throws IOException {

        HttpURLConnection urlConnection= (HttpURLConnection) url.openConnection();
        urlConnection.setDoOutput(false);
        // Both limits are 10 seconds, and a stalled connect or read surfaces to the caller as an
        // IOException.
        urlConnection.setReadTimeout(10000 /* milliseconds */);
        urlConnection.setConnectTimeout(10000 /* milliseconds */);
        urlConnection.connect();

        try {
            //automatically blocks until response received
            return BitmapFactory.decodeStream(urlConnection.getInputStream());
        } finally {
            // Disconnecting only after decoding means the whole body has been consumed before the
            // connection is released.
            urlConnection.disconnect();
        }
    }
}
