/*
 * Shows one severe weather alert. onCreate inflates severe_viewer, then loadAlert fetches XML text
 * from the "URL" extra. It cuts out the headline, description and optional instruction by plain
 * string search, then displays the headline and the description followed by the uppercased
 * instruction. Any exception is logged and shown as a connection error dialog.
 */
package com.nortevia.radar.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.nortevia.radar.R;
import com.nortevia.radar.RadarUtils;
import com.nortevia.radar.dialogs.MessageBoxDialog;
import com.nortevia.radar.util.TextFetcher;

public class SevereActivity extends Activity {
    
	public SevereActivity()
	{
		MainActivity.currentActivity = this;
	}
	
	private void loadAlert()
	{
	    TextView severeHeadline = (TextView)findViewById(R.id.severeHeadline);
	    TextView severeDetails = (TextView)findViewById(R.id.severeDetails);
	    
	    String url = getIntent().getStringExtra("URL");
	    
	    RadarUtils.logDebug("Severe Activity: Downloading Warning XML From URL: '"+url+"'", this);
	    
	    try
	    {
	    	String resultxml = TextFetcher.fetchText(url);
	    	
	    	RadarUtils.logDebug("Severe Activity: Alert XML: " + resultxml, this);
	    	
	    	// The offsets skip the opening tag: "<headline>" is 10 characters, while
	    	// "<description>" and "<instruction>" are 13. For example,
	    	// "<headline>Storm</headline>" yields "Storm". Only the first occurrence is used. A
	    	// missing tag makes indexOf return -1, so substring throws and the catch shows the
	    	// error.
	    	String headline = resultxml.substring(resultxml.indexOf("<headline>")+10, resultxml.indexOf("</headline>"));
	    	String description = resultxml.substring(resultxml.indexOf("<description>")+13, resultxml.indexOf("</description>"));
	    	// Stays empty when there is no instruction tag, so the details then end with the two
	    	// blank lines.
	    	String instruction = "";
	    	if(resultxml.contains("<instruction>"))
	    		instruction = resultxml.substring(resultxml.indexOf("<instruction>")+13, resultxml.indexOf("</instruction>"));
	    	
	    	severeHeadline.setText(headline);
	    	severeDetails.setText(description + "\n\n" + instruction.toUpperCase());
	    	
	    }
	    catch(Exception e)
	    {
	        RadarUtils.logDebug("Failed To Download Severe Weather Alert: " + e.toString(), this);
	        MessageBoxDialog.showMessage("Error", "Failed to download severe weather alert. Please check your internet connection and try again.");
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set first because loadAlert looks up its TextViews.
		setContentView(R.layout.severe_viewer);
		
		loadAlert();
		
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
