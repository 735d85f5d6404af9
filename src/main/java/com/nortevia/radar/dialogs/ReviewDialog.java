package com.nortevia.radar.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nortevia.radar.R;
import com.nortevia.radar.RadarUtils;
import com.nortevia.radar.util.AppPrefs;

/**
 * Asks once for a store rating. Either button marks the app as reviewed, so the prompt is not
 * shown again.
 */
public class ReviewDialog {
	
	/**
	 * Kept static so dismissReview can close it from elsewhere. It stays null until the prompt has
	 * been shown once.
	 */
	private static Dialog reviewDialog;

	public static void dismissReview(){
		if(reviewDialog != null) reviewDialog.dismiss();
	}
	
	/**
	 * Shows the prompt only if more than the threshold below has passed since first install and
	 * the app is not yet marked as reviewed.
	 */
	public static void showIfDue(final Context c){
	
		RadarUtils.logDebug("ReviewDialog: Try Show", c);
		
		try{
		
		//Check if we meet all criteria
		long firstInstalled;
		// 1000 × 60 × 60 × 24 × 10 = 864,000,000 ms.
		long tenDays = 1000l * 60l * 60l * 24l * 10l;
		
			firstInstalled = c.getPackageManager().getPackageInfo("com.nortevia.radar", 0).firstInstallTime;
			long currentTime = System.currentTimeMillis();
			long timeDif = currentTime - firstInstalled;
			
			Log.d("WEATHER_RADAR_TAG", "ReviewDialog: Installed Time: " + firstInstalled + ", Current Time: " + System.currentTimeMillis() + ", Time Dif: " + timeDif);
			
			if(timeDif <= tenDays)//If not, return
			{
				RadarUtils.logDebug("ReviewDialog: Milliseconds Since Installed: " + timeDif + ", Returning.", c);
				return;
			}
			
			RadarUtils.logDebug("ReviewDialog: Milliseconds Since Installed: " + timeDif + ", Showing.", c);
			
		
		}catch(Exception e){
			//If anything went wrong, return
			Log.d("WEATHER_RADAR_TAG", "ReviewDialog: Failed to get time: " + e.toString() + ", returning");
			// If the install time cannot be read, no prompt is shown.
			return;
		}
		
		//If they are already reviewed, return.
		if(AppPrefs.isReviewed(c)){
			Log.d("WEATHER_RADAR_TAG", "ReviewDialog: Already Reviewed, Returning.");
			return;
		}
		
		try{
		//Set up the dialog
		reviewDialog = new Dialog(c);
		reviewDialog.setContentView(R.layout.review_dialog);
		// Must be called after setContentView. Until then the buttons looked up below do not
		// exist.
		reviewDialog.setTitle("Rate The App");
		//Require a button press to close the dialog
		reviewDialog.setCancelable(false);
		//Try to show it
		reviewDialog.show();
		//Set up the accept and decline buttons
		Button accept = (Button)reviewDialog.findViewById(R.id.reviewYesBtn);
		Button decline = (Button)reviewDialog.findViewById(R.id.reviewNoBtn);
		//User chose yes
		accept.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Dismiss first, so the dialog is closed even if opening the store fails.
				reviewDialog.dismiss();
				//Set them as reviewed
				AppPrefs.setReviewed(true, c);
				//Try to open the market
				try{
					//A link to google play
					Uri marketUri = Uri.parse("market://details?id=" + c.getPackageName());
					//Create an intent using the link
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
					//Try to open play store, following the link
					try{
						c.startActivity(marketIntent);
						}catch(ActivityNotFoundException e){
							// Falls back to the web store page when nothing on the device handles
							// the market: scheme.
							c.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id=" + c.getPackageName())));
				}
			}catch(Exception e){
				// Reached if the web fallback also fails. The app stays marked as reviewed.
				Toast.makeText(c, "Failed To Leave Review.", Toast.LENGTH_SHORT).show();
		}
	}
});
		//User chose no
		decline.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				reviewDialog.dismiss();
				//Set them as reviewed
				AppPrefs.setReviewed(true, c);
		
			}});
		
		}catch(Exception e){
			//If any of this went wrong, return
			Log.e("WEATHER_RADAR_TAG", "Failed To Show Review Request.");
		}
		
	}
	
}
