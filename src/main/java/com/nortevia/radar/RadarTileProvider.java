/*
 * Supplies map tiles for a Google Maps tile overlay by downloading each one from the mesonet tile
 * URL that RadarUtils.getRadarTileUrl builds. The bytes are passed through as-is, or decoded,
 * cropped and re-encoded as PNG when convertToPng is set. Any failure yields null for that tile.
 */
package com.nortevia.radar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.nortevia.radar.util.BitmapCropper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class RadarTileProvider implements TileProvider {

    /**
     * Static, so the latest constructor call sets the server for every instance.
     */
    public static int mesonetServer = -1;
    public static boolean convertToPng = false;
    public int minuteInterval = 5;

    public RadarTileProvider(int frameIndex, int product, int mesonetServer) {
        RadarTileProvider.mesonetServer = mesonetServer;
    }

    /**
     * Crops with BitmapCropper and re-encodes as PNG, which is lossless, so the quality value of
     * 100 has no effect.
     */
    private static byte[] decodeAndEncodePng(InputStream inputStream){
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        bitmap = BitmapCropper.crop(bitmap);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Copies in 1 KB chunks until read returns -1; it leaves closing the stream to getTile.
     */
    private static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (true) {
            int n = inputStream.read(buffer);
            if (n == -1) {break;}
            output.write(buffer, 0, n);
        }

        return output.toByteArray();
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        URL tileUrl = null;
        try {
            String tileUrlStr = RadarUtils.getRadarTileUrl(mesonetServer, minuteInterval, x, y, zoom);
            tileUrl = new URL(tileUrlStr);
            InputStream inputStream = tileUrl.openStream();

            byte[] buffer = null;
            try {
                if (RadarTileProvider.convertToPng){
                    buffer = decodeAndEncodePng(inputStream);
                } else {
                    buffer = readAllBytes(inputStream);
                }
            } finally {
                // Closed in finally so a failed decode or read still releases the connection
                // stream.
                inputStream.close();
            }

            // The tile is declared 256×256 whatever size the downloaded image has.
            return new Tile(256, 256, buffer);
        } catch (MalformedURLException e) {
            RadarUtils.logError("RadarTileProvider: Failure to generate tile URL: "+tileUrl);
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            RadarUtils.logError("Could Not Download Tile: [X="+x+",Y="+y+",Z="+zoom+"] with URL: "+tileUrl);
        }
        return null;
    }
}
