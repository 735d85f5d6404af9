/*
 * Tells the user that a radar site is down and offers the nearest other site. showUnavailable
 * shows the dialog, fills in its text and wires the button that loads the other site. It then
 * starts a background thread that downloads the site's status bulletin and posts the text back to
 * the dialog on the UI thread through MainActivity.currentActivity. Until that arrives, a loading
 * message stands in the status view.
 */
package com.nortevia.radar.dialogs;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nortevia.radar.GeoPoint;
import com.nortevia.radar.R;
import com.nortevia.radar.RadarSite;
import com.nortevia.radar.RadarViewer;
import com.nortevia.radar.activities.MainActivity;
import com.nortevia.radar.util.TextFetcher;

import java.util.Locale;
import java.util.Random;

public class UnavailableDialog {

	public static void showUnavailable(final RadarSite site){
		
		final Dialog dialog = new Dialog(MainActivity.currentActivity);
		dialog.setContentView(R.layout.unavailable_dialog);
		dialog.setTitle("Radar Unavailable");
		dialog.show();
		
		//Get an alternative site
		GeoPoint loc = site.getLocation();
		// The alternative is searched for from the down site's own coordinates.
		final RadarSite alternate = RadarSite.findNearest(loc.latitude, loc.longitude, true);
		
		//Format description
		String text = "Unfortunately, the radar for " + site.name + " is temporarily down for maintenance. This is beyond our control" +
				", as the National Weather Service controls the radar.";
		((TextView)dialog.findViewById(R.id.unavailableTitle)).setText(text);
		
		//Offer alternate
		text = "For now, you can use temporary radar from " + alternate.name + ", " + alternate.region;
		((TextView)dialog.findViewById(R.id.unavailableAltTextView)).setText(text);
		
		//Set the alt radar button
		Button b = (Button)dialog.findViewById(R.id.unavailableAltBtn);
		b.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				RadarViewer.loadSite(alternate, true);
				Toast.makeText(MainActivity.currentActivity, "Alternative radar from: " + alternate.name, Toast.LENGTH_LONG).show();
			}});
		
		//Fetch the radar status
		((TextView)dialog.findViewById(R.id.unavailableStatusTextView)).setText("Loading Radar Status...");
		
		//Fetch it asynchronously
		new Thread(new Runnable(){

			@Override
			public void run() {
				
				String status = "";
				
				// The site id is lower-cased with Locale.US so the query does not depend on the
				// device locale. The random float gives each request a distinct URL.
				try{
					//Build the radar site request
					String u = "http://forecast.weather.gov/product.php?site=NWS&issuedby=" + site.id.toLowerCase(Locale.US) + 
						"&product=FTM&format=txt&r=" + new Random().nextFloat();
					//Read the web page
					String webcontent = TextFetcher.fetchText(u);
					
					//Strip the useless info
					webcontent = webcontent.substring(webcontent.indexOf("<pre"));
					// Skips past the end of the opening tag so any attributes are dropped, then
					// keeps text up to "</pre>". For example, "<pre class=x>TEXT</pre>" becomes
					// "TEXT".
					webcontent = webcontent.substring(webcontent.indexOf(">") + 1);
					webcontent = webcontent.substring(0, webcontent.indexOf("</pre>"));
					//Save the web content
					status = webcontent;
				}catch(Exception e){
					//If an error was encountered, let the user know
					status = "Failed to download radar status.";
					// A missing "<pre" or "</pre>" makes indexOf return -1 and substring throw, so
					// a page without the block also lands here.
					e.printStackTrace();
					
				}
				// Copied into a final local so the UI-thread Runnable can capture it.
				final String result = status;
				
				//Set the status text view
				MainActivity.currentActivity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						((TextView)dialog.findViewById(R.id.unavailableStatusTextView)).setText(result);
					}});
				
			}}).start();
		
		
		
	}
	
}
