package com.nortevia.radar.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.nortevia.radar.R;
import com.nortevia.radar.RadarUtils;
import com.nortevia.radar.util.BitmapCropper;
import com.nortevia.radar.widget.SavedLocation;
import com.nortevia.radar.widget.WidgetMap;
import com.nortevia.radar.widget.WidgetUpdater;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays a six-frame radar loop in a home-screen widget. All drawing goes through RemoteViews and
 * AppWidgetManager.
 */
public class LooperActivity extends Activity {

	AppWidgetManager appWidgetManager;
	WidgetUpdater widgetUpdater;
	public int widgetId = -1;
	
	SavedLocation savedLocation;
	RemoteViews remoteViews;
    private int frameIndex = 0;
    private int tickCount = 0;
    /**
     * Filled in reverse: download n is stored at index 5-n, so index 0 holds the last frame
     * fetched.
     */
    Bitmap[] frames = new Bitmap[6];
	public static LooperActivity instance;
	public static boolean finishing;
	
	public Timer animationTimer;
	public Timer secondaryTimer;
	public Thread downloadThread;
	
	/**
	 * Registers itself as currentActivity, so dialogs attach here.
	 */
	public LooperActivity(){
		MainActivity.currentActivity = this;
	}
    
	/**
	 * Loads the saved settings for the "WID" widget, shows the loading state, and starts the frame
	 * download on its own thread.
	 */
	private void startWidget(){
		
		instance = this;
		RadarUtils.logDebug("LooperActivity Starting...", this);
		//Get the widget ID from the intent
		widgetId = getIntent().getIntExtra("WID", -1);
		widgetUpdater = new WidgetUpdater(this);
		RadarUtils.logDebug("LooperActivity: Started For ID " + widgetId, this);
		
		//Read widget info
		String infoString = widgetUpdater.getWidgetInfo(widgetId);
		if(infoString != null){
			//Set infoString
			savedLocation = SavedLocation.parse(infoString);

			try{
			//Get the widget manager
			appWidgetManager = AppWidgetManager.getInstance(this);
			//Set up the remote views
			remoteViews = new RemoteViews(this.getPackageName(), R.layout.widget_layout);
			// Clears the old image and shows the loading view before any frame arrives.
			remoteViews.setImageViewBitmap(R.id.radarImage2, null);
			remoteViews.setViewVisibility(R.id.widgetLoopLoading, LinearLayout.VISIBLE);
			remoteViews.setTextViewText(R.id.radarStatus, "");
			remoteViews.setImageViewResource(R.id.widgetPlayButton, R.drawable.btn_pause_shadow);
			//Bind on click events
			widgetUpdater.setClickIntents(widgetId, remoteViews, 1, this);
			//Update the widget
			updateWidget();
			//Download the individual frames
			downloadThread = new Thread(new Runnable(){
				@Override
				public void run() {
					downloadFrame(0);
					
			}});
			downloadThread.start();
			
		}catch(Exception e){
			
			//There was at least a problem #2
			Toast.makeText(this, "Error #2 Playing Widget. Try Tapping The Map.", Toast.LENGTH_SHORT).show();
			
			RadarUtils.logDebug("LooperActivity: Error #2: " + e.toString(), this);
			
			abort(true);
			
		}
			
		}else{//There was at least a problem #1
			
			//Inform the user
			RadarUtils.logDebug("LooperActivity: Error #1 infoString is null", this);
			Toast.makeText(this, "Error #1 Playing Widget. Try Tapping The Map.", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Downloads frame n, then calls itself for n+1 on the same thread. After frame 5 it starts the
	 * animation, so the chain is at most six calls deep.
	 */
	private void downloadFrame(final int frame){
		
		// Interrupts come from abort. The check is repeated after the map is composed, so a frame
		// finished after an abort is recycled instead of stored.
		if(downloadThread.isInterrupted())
		{
			RadarUtils.logDebug("LooperActivity.downloadThread: Thread Interrupted, Returning [1].", this);
			return;
		}
	
		
		RadarUtils.logDebug("LooperActivity: Downloading Image #" + frame + "...", this);
		
		// Frames are cropped to a square half the screen width, e.g. 1080 px gives 540 × 540.
		try{
		//Get screen dimensions
		int width = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		//Radar widgets are half of the width of the screen
		int radarSize = (int)(width / 2.0);
			
		//Get the radar map and resize it
		Bitmap map = WidgetMap.composeMap(savedLocation.latitude, savedLocation.longitude, 
				savedLocation.zoom, (frame+1) * 5, savedLocation.layer, savedLocation.alpha, this);
		
		//If the thread was interrupted cleanly
		if(downloadThread.isInterrupted()){
			//Cleanup
			map.recycle();
			RadarUtils.logDebug("LooperActivity.downloadThread: Thread Interrupted, Returning [2].", this);
			return;
		}
		
		//Resize & save image
		Bitmap cropped = BitmapCropper.crop(map, radarSize, radarSize);
		//Cleanup
		map.recycle();
		frames[5-frame] = cropped; 
		
		
		//Check Download Progress
		double progress = (((double)frame + 1) / 6) * 10;
			
		//Update the progress
		long progInt = Math.round(progress);
		// Rounds progress to the nearest 10 percent. Frame 0 gives 1/6 × 10 = 1.67, which rounds
		// to 2, so 20%. Frame 5 gives 100%.
		int percentInt = (int)(progInt * 10.0);
			
		remoteViews.setImageViewBitmap(R.id.radarImage2, cropped);
		remoteViews.setTextViewText(R.id.widgetProg, percentInt + "% Complete");
		updateWidget();
			
			
		//Check if this was the last frame
		RadarUtils.logDebug("LooperActivity: Image #" + frame + " Complete!", this);
		if(frame < 5) //Download the next frame
			{
				downloadFrame(frame + 1);
			}else{ //Start the animation
				
				startAnimation();
			}
		
		
	}catch(Exception e){
		RadarUtils.logDebug("LooperActivity: Image #" + frame + " Exception: " + e.toString(), this);
		// After an abort the views are gone and the widget is already being reset.
		if(remoteViews == null) return;
		
		// A Toast needs a Looper on the calling thread. prepare throws RuntimeException if this
		// thread already has one, and that is only logged.
		try{Looper.prepare();}catch(RuntimeException e2){RadarUtils.logDebug("LooperActivity: Looper Exception", this);}
		
		Toast.makeText(this, "Error Downloading Animation. Check Connection or Try Again Later.", Toast.LENGTH_SHORT).show();
		abort(true);
	}
		
	}
	
	private void startAnimation(){
		
		RadarUtils.logDebug("LooperActivity: Download Finished, Starting Animation.", this);
		
		remoteViews.setTextViewText(R.id.widgetProg, 0 + "% Complete");
		remoteViews.setViewVisibility(R.id.widgetLoopLoading, LinearLayout.GONE);
		remoteViews.setTextViewText(R.id.radarStatus, "");
		updateWidget();
		//This timer animates the component by switching between images
		TimerTask tick = new TimerTask(){
			@Override
			public void run() {
				RadarUtils.logDebug("timer.tick", instance);
				advanceFrame();
			}
			
		};
		
		//Start The Animation
		animationTimer = new Timer();
		// Ticks every 300 ms on the Timer's own thread after a 300 ms delay.
		animationTimer.scheduleAtFixedRate(tick, 300, 300);
		
	}
	
	private void advanceFrame(){
		
		try{
		
			tickCount++;
			// Stops the loop after 51 ticks, about 15 s at 300 ms per tick.
			if(tickCount > 50)
			{
				RadarUtils.logDebug("LooperActivity: Switched between over 50 images, aborting.", this);
				abort(true);
			}
		
		
		
		RadarUtils.logDebug("tick" + frameIndex, instance);
		
		int index = frameIndex;
		// frameIndex runs 0 to 6. Index 6 is clamped to 5, so the frame at index 5 stays up for
		// two ticks before wrapping to 0.
		if(frameIndex > 5) index = 5;
		final Bitmap bmp = frames[index];
		
		remoteViews.setImageViewBitmap(R.id.radarImage2, bmp);
		// Index 0 reads "25 Minutes Ago" and index 5 reads "0 Minutes Ago".
		remoteViews.setTextViewText(R.id.radarStatus, (25 - (index * 5)) + " Minutes Ago");
		updateWidget();
		//Advance to next image
		frameIndex++;
		if(frameIndex > 6) frameIndex = 0;
		
		}catch(Exception e){
			
			RadarUtils.logDebug(e.toString(), instance);
		}
	
		
	}
	
	private void updateWidget(){
		
		appWidgetManager.updateAppWidget(widgetId, remoteViews);
	
	}
	
	/**
	 * Stops the download and timers and drops the remote views. With reset, a background widget
	 * refresh is started. Otherwise the activity finishes here.
	 */
	public void abort(boolean reset){
		
		RadarUtils.logDebug("LooperActivity: Aborting", this);
		
		//Force the widget to stop trying to load animation
		if(remoteViews != null)
		{
			RadarUtils.logDebug("LooperActivity: Hiding Loop Loading, Clearing Radar Image", this);
			remoteViews.setViewVisibility(R.id.widgetLoopLoading, LinearLayout.GONE);
			remoteViews.setImageViewBitmap(R.id.radarImage2, null);
			updateWidget();
		}
		
		//Interrupt the download if its still running
		if(downloadThread != null){
			RadarUtils.logDebug("LooperActivity: Interrupting Thread...", this);
			downloadThread.interrupt();
		}
		
		//Timers
		if(animationTimer != null)
			animationTimer.cancel();
		if(secondaryTimer != null)
			secondaryTimer.cancel();
		
		// Cleared only after the final updateWidget above has used them.
		remoteViews = null;
		animationTimer = null;
		secondaryTimer = null;
		
		RadarUtils.logDebug("LooperActivity: Finishing... (Reset: " + reset + ")", this);
		
		//Refresh the widget because reset was requested and another reset is wasn't in progress
		if(reset && !finishing){
			new Thread(new Runnable(){

				@Override
				public void run() {
					
					//Refresh the widget
					WidgetUpdater wu = new WidgetUpdater(LooperActivity.this);
					wu.activity = LooperActivity.this;
					wu.refreshWidget(widgetId, true);
					RadarUtils.logDebug("LooperActivity: Reset Widget.", LooperActivity.this);
					
				}}).start();
		}else{//We should have already reset by now, or we don't need to
			finish();
		}
		
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Try to start playing the widget
        startWidget();
        
    }
	
	/**
	 * Leaving the screen always stops the loop and resets the widget.
	 */
	@Override
	public void onPause(){
		
		//If the application is paused
		super.onPause();
		
		//Do a full widget reset
		abort(true);
		
		
	}
	
}
