/*
 * Downloads a fixed number of radar frames for a site and loops them in an ImageView. loadSite
 * sizes frames from the display width, binds the views, resets state under the frames lock and,
 * unless enough frames are cached, starts a downloader thread. downloadFrames fetches one frame
 * per call and recurses until frameCount are in, then onAllFramesLoaded starts a 250 ms Timer that
 * cycles playbackIndex on the UI thread. The download and playback paths synchronize on frames,
 * and the downloader field marks which thread's results count.
 */
package com.nortevia.radar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortevia.radar.activities.MainActivity;
import com.nortevia.radar.dialogs.MessageBoxDialog;
import com.nortevia.radar.dialogs.UnavailableDialog;
import com.nortevia.radar.util.BitmapCropper;
import com.nortevia.radar.util.ImageLoader;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RadarViewer {
    public static ArrayList<Bitmap> frames = new ArrayList<>();
    /**
     * Index of the next frame to request; reset by loadSite and advanced by the downloader.
     */
    private static int frameIndex = 0;
    /**
     * Position shown on the next timer tick; set to -2 after a wrap.
     */
    private static int playbackIndex = 0;

    static TextView statusText;
    /**
     * Replaced rather than reused after cancel, since a cancelled java.util.Timer rejects new
     * tasks; null while paused.
     */
    static Timer timer = new Timer();
    private static ImageView radarImage;
    private static ImageView refreshButton;
    private static LinearLayout progressBar;
    private static RelativeLayout buttonPanel;
    public static int frameCount = 6;
    private static RadarSite currentSite;
    /** The thread downloading for the latest load; a download of an earlier load stops at its next frame. */
    private static Thread downloader;
    /**
     * Crop size recomputed by loadSite; MapTouchListener reads both for fitting and zoom limits.
     */
    public static int imageWidth  = 900;
    public static int imageHeight  = 825;

    /**
     * Width is 2.5 times the display width capped at 1000 and height 0.92 of that; e.g. a 360 px
     * display gives 900×828, a 720 px one 1000×920.
     */
    public static void loadSite(RadarSite site, boolean forceReload){
        WindowManager windowManager = MainActivity.currentActivity.getWindowManager();
        double deviceWidth = windowManager.getDefaultDisplay().getWidth();
        double targetWidth = deviceWidth * 2.5;
        if (targetWidth > 1000){
            targetWidth = 1000;
        }

        double targetHeight = targetWidth * 0.92;
        imageWidth = (int) targetWidth;
        imageHeight = (int) targetHeight;

        refreshButton = (ImageView) MainActivity.currentActivity.findViewById(R.id.localRefreshButton);
        refreshButton.setAlpha(0.35F);

        progressBar = (LinearLayout) MainActivity.currentActivity.findViewById(R.id.prog);
        buttonPanel = (RelativeLayout) MainActivity.currentActivity.findViewById(R.id.buttonPanel);
        statusText = (TextView) MainActivity.currentActivity.findViewById(R.id.radarStatus);
        radarImage = (ImageView) MainActivity.currentActivity.findViewById(R.id.radarImage2);

        // Cached frames are kept only for the same site when no reload is forced. The download
        // thread reads and adds to these under the same lock.
        synchronized (frames) {
            if ((currentSite != null && !currentSite.id.equals(site.id)) || forceReload){
                frames.clear();
            }

            currentSite = site;
            frameIndex = 0;
            downloader = null;
        }


        // Stops playback of the previous load before anything new is shown.
        if (timer != null) timer.cancel();
        timer = new Timer();

        // A full cache skips the download; a partial one is discarded and fetched again from index
        // 0.
        if (frames.size() < frameCount){
            RadarUtils.logDebug("RadarViewer: Downloading Radar", MainActivity.currentActivity);
            frames.clear();
            statusText.setText("Loading...");
            // The thread runs the whole recursive chain, so every frame of this load downloads on
            // this one worker.
            downloader = new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadFrames();
                }
            });
            downloader.start();
        } else {
            RadarUtils.logDebug("RadarViewer: Radar Already Loaded, Skipping Downloading and Starting Timer", MainActivity.currentActivity);
            onAllFramesLoaded();
        }
    }

    static void resumePlayback(){
        startAnimation();
    }

    /**
     * Fetches frame frameIndex, checks it is still wanted, publishes it and calls itself for the
     * next until frameCount are held, so recursion depth equals frameCount. Any exception ends the
     * chain and is reported on the UI thread.
     */
    private static void downloadFrames() {
        // Captured before the download so the lock check can see a site change made meanwhile.
        final String rid = currentSite.id;
        final String url = RadarUtils.getImageUrl(currentSite.id, currentSite.product, frameIndex);
        RadarUtils.logError(url);

        try {
            Bitmap bitmap = ImageLoader.downloadBitmap(url);
            // The code treats a 599 px wide response as the out-of-service image; the thrown
            // message routes to the UnavailableDialog branch below.
            if (bitmap.getWidth() == 599){
                RadarUtils.logDebug("Bitmap's Width is 599: Radar Temporarily Out Of Service", MainActivity.currentActivity);
                throw new Exception("RadarOutOfService");
            }
            bitmap = BitmapCropper.crop(bitmap, imageHeight, imageWidth);

            final Bitmap frame = bitmap;
            final int loaded;
            synchronized (frames) {
                // If the site changed, or another load began, during the download, this stale
                // result is dropped and the chain stops.
                if (!rid.equals(currentSite.id) || Thread.currentThread() != downloader){
                    return;
                }

                // Inserted at the front, so the list ends in reverse download order: the last
                // frame fetched plays first.
                frames.add(0, bitmap);

                // Read now: the worker moves frameIndex on before the UI thread runs this.
                loaded = frameIndex + 1;
                frameIndex += 1;
            }
            MainActivity.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    radarImage.setImageBitmap(frame);
                    statusText.setText("Loading... " + loaded + "/" + frameCount);
                }
            });

            // With frameCount 6, calls reaching loaded 1 to 5 recurse and the one reaching 6
            // starts playback.
            if (loaded < frameCount){
                downloadFrames();
            } else {
                onAllFramesLoaded();
            }
        } catch (final Exception e) {
            MainActivity.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshButton.setAlpha(1F);
                    String exceptionStr = e.toString();
                    RadarUtils.logDebug("RadarViewer: Download Error.", MainActivity.currentActivity);
                    if (exceptionStr.contains("UnknownHostException")){
                        RadarUtils.logDebug("RadarViewer: UnknownHostException, No Internet Connection.", MainActivity.currentActivity);
                        MessageBoxDialog.showMessage("Could Not Connect", "We couldn't connect to the internet right now. " +
                                "Please ensure that you have a cellular or Wi-Fi connection.");

                        statusText.setText("Could not download radar. Tap the refresh button below to retry.");
                    } else if (exceptionStr.contains("RadarOutOfService")){
                        UnavailableDialog.showUnavailable(currentSite);
                        statusText.setText("Radar temporarily out of service.");
                    } else {
                        RadarUtils.logDebug("RadarViewer: Unhandled exception type...", MainActivity.currentActivity);
                        statusText.setText("Error, Tap Refresh To Try Again. EX: " + url + " , " + e.toString());
                    }
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Cancels any running timer and schedules a fresh task every 250 ms after a 250 ms delay; each
     * tick posts to the UI thread to show frames[playbackIndex] and advance it.
     */
    private static void startAnimation() {
        if (timer == null) {
            timer = new Timer();
        }

        timer.cancel();
        timer = new Timer();

        TimerTask scheduleTask = new TimerTask() {
            @Override
            public void run() {
                MainActivity.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (frames) {
                            // Nothing is drawn while the index is -2 or -1, so after a wrap the
                            // last frame stays up for three ticks, 750 ms, before index 0 shows.
                            if (playbackIndex >= 0 && frames.size() > playbackIndex) {
                                radarImage.setImageBitmap(frames.get(playbackIndex));
                                statusText.setText("At: " + (playbackIndex+1) + "/" + frames.size());
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
                                int panelWidth = buttonPanel.getWidth();
                                // Integer division happens before the multiply. Example: a 1000 px
                                // panel with 6 frames gives 200 × index, so index 5 fills the panel. A
                                // single frame, during a download, gives an empty bar.
                                int barWidth = panelWidth / Math.max(1, frames.size() - 1) * playbackIndex;
                                params.width = barWidth;
                                progressBar.setLayoutParams(params);
                            }

                            playbackIndex += 1;
                            // Also wraps an index left past a list that a new load has shortened.
                            if (frames.size() <= playbackIndex) {
                                playbackIndex = -2;
                            }
                        }
                    }
                });
            }
        };

        timer.scheduleAtFixedRate(scheduleTask, 250, 250);
    }


    /**
     * Runs on the downloader thread or, for a cached load, from loadSite; only the button alpha is
     * posted to the UI thread.
     */
    private static void onAllFramesLoaded() {
        MainActivity.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshButton.setAlpha(1F);
            }
        });

        startAnimation();
        bindPauseButton();
    }

    /**
     * A non-null timer means playing, so a tap cancels and nulls it and shows the play icon; a
     * null timer restarts animation from the current playbackIndex and shows the pause icon.
     */
    private static void bindPauseButton() {
        final Activity activity = MainActivity.currentActivity;
        final ImageView pauseButton = (ImageView) activity.findViewById(R.id.localPauseButton1);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;

                    int pausedId = activity.getResources().getIdentifier("drawable/btn_play", null, activity.getPackageName());
                    Drawable pausedDrawable = activity.getResources().getDrawable(pausedId);
                    pauseButton.setImageDrawable(pausedDrawable);
                } else {
                    resumePlayback();

                    int playingId = activity.getResources().getIdentifier("drawable/btn_pause", null, activity.getPackageName());
                    Drawable playingDrawable = activity.getResources().getDrawable(playingId);
                    pauseButton.setImageDrawable(playingDrawable);
                }
            }
        });
    }
}
