package com.nortevia.radar.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nortevia.radar.R;
import com.nortevia.radar.RadarUtils;
import com.nortevia.radar.dialogs.MessageBoxDialog;
import com.nortevia.radar.util.AppPrefs;
import com.nortevia.radar.util.LocationFinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Shows the weather.gov forecast in a WebView for coordinates from the intent, the saved location,
 * or a searched location.
 */
public class ForecastActivity extends Activity {

	WebView webView;
	EditText locationText;
	
	/**
	 * Registers itself as currentActivity, so MessageBoxDialog attaches here.
	 */
	public ForecastActivity(){
		MainActivity.currentActivity = this;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	
		initScreen();
		
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	private void initScreen(){
		
		//Hide the title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above must run before setContentView, or Android throws.
		setContentView(R.layout.forecast);
		
		//Find views etc
		webView = (WebView)findViewById(R.id.forecastWebView);
		locationText = (EditText)findViewById(R.id.forecastLocationText);
		
		//Set the click listeners etc
		bindListeners();
	
		//Get the location to display forecast for
		Intent i = getIntent();
		
		// -1 means "not supplied". A real coordinate of exactly -1 is treated the same way.
		double lat = i.getDoubleExtra("LAT", -1);
		double lon = i.getDoubleExtra("LON", -1);
		
		//If the location wasn't supplied, use the apps location and request it
		if(lat == -1 || lon == -1){
			// A saved value of -1 is treated as no saved location. In that case the search form is
			// shown instead of a forecast.
			lat = AppPrefs.getLatitude(this);
			lon = AppPrefs.getLongitude(this);
		}
		
		//If the app's location is null, ask for one
		if(lat == -1 || lon == -1){
			
			//Display and focus the location field
			findViewById(R.id.forecastLocationFrame).setVisibility(View.VISIBLE);
			locationText.requestFocus();
			
		}else{
			
			//Load the forecast & hide keyboard
			loadForecast(lat, lon);	
			locationText.clearFocus();
			
		}
		
	
		
	}
	
	/**
	 * Shows the loading frame, which stays up until ForecastWebViewClient.onPageFinished or a
	 * search failure hides it.
	 */
	private void loadForecast(double lat, double lon){
		
		//Display loading screen
		findViewById(R.id.forecastLoadingFrame).setVisibility(View.VISIBLE);
		
		Toast.makeText(this, "Loading Weather.gov Forecast", Toast.LENGTH_SHORT).show();
		
		//Use javascript for embedded webkit requests
		webView.getSettings().setJavaScriptEnabled(true);
		//Handle new requests in-context
		webView.setWebViewClient(new ForecastWebViewClient());
			
		//Try to display normal (full content) forecast
		int layout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		
		//Is this a large screen
		boolean isLarge = (layout == Configuration.SCREENLAYOUT_SIZE_LARGE || layout == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		
		//Pick the forecast URL for the screen size
		String u;
		// Large and xlarge screens get the full forecast page. Every other size class gets the
		// mobile page.
		if(isLarge){
			u = RadarUtils.getForecastUrl(lat, lon);
		}else{
			//On smaller screens we load the mobile forecast
			u = RadarUtils.getMobileForecastUrl(lat, lon);
		}
		
		webView.loadUrl(u);
			
	}
	
	private void bindListeners()
	{
		webView.setDownloadListener(new DownloadListener(){
			public void onDownloadStart(String url, String userAgent,
		            String contentDisposition, String mimetype,
		            long contentLength) {
				findViewById(R.id.forecastLoadingFrame).setVisibility(View.VISIBLE);
				
				
			}
			});
		
		// Treats a newline typed into the field as pressing search.
		locationText.addTextChangedListener(new TextWatcher(){

			public void afterTextChanged(Editable arg0) {
				if(locationText.getText().toString().contains("\n")){
				
					//Strip the newline from the entered location
					String loc = locationText.getText().toString().replace("\n", "");
					// setText triggers this watcher again. The newline is already gone by then, so
					// the search does not run twice.
					locationText.setText(loc);
					
					RadarUtils.logDebug("Enter was pressed", MainActivity.currentActivity);
					//Simulate search icon click
					searchLocation();
				}
				
			}

			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}

			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			
		});
		
		// Reopens the search form with the old text selected, so typing replaces it.
		Button change = (Button)findViewById(R.id.forecastChangeLocationButton);
		change.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				//Show location search form
				findViewById(R.id.forecastLocationFrame).setVisibility(View.VISIBLE);
				//Highlight the text
				locationText.selectAll();
				locationText.requestFocus();
				//Display the keyboard
				try {
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Failure to show the keyboard is ignored. The field still has focus.
					mgr.showSoftInput(locationText, 0);
				} catch (Exception e2) {}
			}});
		
		Button back = (Button)findViewById(R.id.forecastBackButtonInBlueBar);
		back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}});
		
		Button searchButton = (Button)findViewById(R.id.forecastSaveButton);
		searchButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				searchLocation();
				
				
			}});
		
	}

	/**
	 * Geocodes the typed query, saves and loads the result if it is in the US, Puerto Rico or
	 * Guam, and otherwise shows an error and hides the loading frame.
	 */
	private void searchLocation(){
		
		//Hide the keyboard
		try{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(locationText.getWindowToken(), 0);
			}catch(Exception e){}
				
				
				
		//This should take a couple seconds
		findViewById(R.id.forecastLoadingFrame).setVisibility(View.VISIBLE);
				
				
		final String query = ((TextView)(findViewById(R.id.forecastLocationText))).getText().toString();
		//Search the query using the location finder
		LocationFinder finder = new LocationFinder(this);
		final Address addr = finder.getLocationFromQuery(query);
				
		//Did we find the address?
		if(addr != null){
			//Is the address in the US or one of the supported territories?
			if("US".equals(addr.getCountryCode()) || "PR".equals(addr.getCountryCode()) || "GU".equals(addr.getCountryCode())){
				
				//Read the coordinates of the address
				float lat = (float)addr.getLatitude();
				// Saved as floats, so the coordinates lose precision beyond float range.
				float lon = (float)addr.getLongitude();
				
				//Save our preference
				AppPrefs.setLatitude(lat, MainActivity.currentActivity);
				AppPrefs.setLongitude(lon, MainActivity.currentActivity);
				//Hide the location form
				findViewById(R.id.forecastLocationFrame).setVisibility(View.GONE);
					
					
				loadForecast(lat, lon);
					
					
			}else{
				
				//Abort, we cannot show forecasts in non-U.S. locations
				MessageBoxDialog.showMessage("Error", "The location that you entered is not in the United States. We only support "
					+ "locations in the US because our data source, the US National Weather Service, only provides US forecasts.");
					
				// Hide the loading frame, or it stays over the page after the error.
				findViewById(R.id.forecastLoadingFrame).setVisibility(View.GONE);
				return;
					
			}
		}else{ //Failed
			findViewById(R.id.forecastLoadingFrame).setVisibility(View.GONE);
			//Show an error
			MessageBoxDialog.showMessage("Error", "We couldn't find that location. Please make "
					+ "sure you typed it correctly, and it still won't work try again later.");
				}
			
			
			
			//Geocoding lookup; this thread is created but not started
			new Thread(new Runnable(){
				
				@Override
				public void run() {
					
					String web = "-1";
					String lat = "-1";
					String lon = "-1";
					
					
					//Geocode the query
				try
				{	
					//Build the web query
					String u = RadarUtils.getGeocodeUrl(query);
					//Prepare the network request
					URL url = new URL(u);
					//Prepare to read the response
					BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
					web = "";
					String line;
					//Next the web page
					while ((line = reader.readLine()) != null)  web += line + "\n";
					//Close the stream
					reader.close();
					
					//Parse latitude from reponse
					int start = web.indexOf("<lat>") + "<lat>".length();
					web = web.substring(start);
					int end = web.indexOf("</lat>");
					//Save the result
					lat = web.substring(0, end);
					//Parse longitude from reponse
					start = web.indexOf("<lng>") + "<lng>".length();
					web = web.substring(start);
					end = web.indexOf("</lng>");
					//Save the result and cut the string
					lon = web.substring(0, end);
					
			}catch(Exception ex) {ex.printStackTrace();}
					
			if(lat != null && lon != null)
			{
					
				final float foundLatitude = Float.parseFloat(lat);
				final float foundLongitude = Float.parseFloat(lon);
						
				MainActivity.currentActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if(foundLatitude + foundLongitude != -2)//Did we fail to locate?
						{
							AppPrefs.setLatitude(foundLatitude, MainActivity.currentActivity);
							AppPrefs.setLongitude(foundLongitude, MainActivity.currentActivity);
							findViewById(R.id.forecastLocationFrame).setVisibility(View.GONE);
							
							loadForecast(foundLatitude, foundLongitude);
									
						}else{
									
							findViewById(R.id.forecastLoadingFrame).setVisibility(View.GONE);
							//Abort, failed to lookup
							MessageBoxDialog.showMessage("Error", "Couldn't find that location. Please double check the spelling. If it still "
								+ "doesn't work, please try again later.");
									
									
						}
								
					}
							
				});
				}
					
				}});
		
	}
	
	@Override
	public void onBackPressed(){
		// Back steps through the WebView's history first. The activity is left only when there is
		// no page to go back to.
		if (webView.canGoBack()) {
			webView.goBack();
		}else{ super.onBackPressed(); }
	}
	
	@Override
	public void onConfigurationChanged(Configuration c){
		super.onConfigurationChanged(c);
		RadarUtils.logDebug("ONCONFIGCHANGE", this);
		
	}
	
	private class ForecastWebViewClient extends WebViewClient {
		
	    @Override
	    public void onPageFinished(WebView view, String url) {

	        //Hide the progress div
	        findViewById(R.id.forecastLoadingFrame).setVisibility(View.GONE);
	        String js = "";
	        webView.loadUrl("javascript:" + js);
	        
	        
	    }

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {

	    	RadarUtils.logDebug("URL: " + url, MainActivity.currentActivity);
	    	
	    	
	        
	        // Returning false lets the WebView load the link itself instead of handing it to
	        // another app.
	        return false;
	    }
	}
	
}
