/*
 * Shows the national radar map. onCreate calls loadRadar, which sets up a fullscreen untitled
 * window and inflates activity_main. It then builds a NationalPage whose saved center comes from
 * the intent's coordinates or radar ID, shows it, and applies a bold font to the options label.
 * Back first closes an open settings panel before leaving, and the screen width is checked both at
 * load and on every configuration change.
 */
package com.nortevia.radar.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.nortevia.radar.GeoPoint;
import com.nortevia.radar.R;
import com.nortevia.radar.RadarSite;
import com.nortevia.radar.RadarUtils;
import com.nortevia.radar.dialogs.MessageBoxDialog;
import com.nortevia.radar.dialogs.ReviewDialog;
import com.nortevia.radar.pages.NationalPage;

public class NationalActivity extends Activity {
	
	public NationalActivity() {
		MainActivity.currentActivity = this;
	}

	/**
	 * Loads BitterBold.ttf from assets and applies it to each listed TextView, skipping any not
	 * found in the layout. Any failure is shown in a message dialog instead of propagating.
	 */
	private void applyFont()
	{
		try
		{
			TextView [] textViews = new TextView [] {
					(TextView)findViewById(R.id.optionsTextView)
			};
			
			Typeface font = Typeface.createFromAsset(getAssets(), "BitterBold.ttf");
			
			for(TextView tv: textViews)
				if(tv != null)
					tv.setTypeface(font);
		}catch(Exception ex)
		{
			MessageBoxDialog.showMessage("ERROR", ex.getMessage()+"  "+ex.getStackTrace());
		}
	}
	

	private void loadRadar() {
		// Called before setContentView, as the platform requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent startingIntent = getIntent();

		String radarId = startingIntent.getStringExtra("RID");
		double lat = startingIntent.getDoubleExtra("lat", -1);
		double lon = startingIntent.getDoubleExtra("lon", -1);
		String city = startingIntent.getStringExtra("City");


		NationalPage np = new NationalPage();

		// A coordinate left at the -1 default means no location was passed
		if (lat != -1 && lon != -1)
			np.savedCenter = new GeoPoint(lat, lon);

		// Checked after the coordinates, so a radar ID overrides lat/lon when both are passed. The
		// center then becomes that station's location.
		if (radarId != null)
			np.savedCenter = RadarSite.findById(radarId).getLocation();

		// The page is shown before applyFont runs, and applyFont relies on the views already
		// inflated by setContentView.
		np.show();
		this.handleScreenSize();
		this.applyFont();
		
				
		RadarUtils.logDebug("Loading Ad...", this);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	public void onPause()
	{
		RadarUtils.logDebug("ONPAUSE", this);
		// Any open review dialog is dismissed whenever the activity pauses.
		ReviewDialog.dismissReview();
		
		super.onPause();
	}


	private void handleScreenSize()
	{

		// Width in density-independent pixels, taken from the current configuration.
		int screenWidthDp = this.getResources().getConfiguration().screenWidthDp;


		if (screenWidthDp > 360)
		{
			// Converts 360 dp to pixels for this display. For example, at a density of 2.0 the
			// result is 720.
			float newDipCount = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					360,
					this.getResources().getDisplayMetrics()
					);

		}

		RadarUtils.logDebug("NatActiv: ONCONFIGCHANGE SW: "+screenWidthDp, this);

	}

	@Override
	public void onBackPressed() {
		// While the settings panel is visible, Back only hides it. Otherwise the default Back
		// behaviour runs.
		View settingsView = findViewById(R.id.nationalSettingsView);
		if(settingsView.getVisibility()==View.VISIBLE)
		{
			settingsView.setVisibility(View.GONE);
		}
		else{
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadRadar();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-runs the width check after rotation or resizing, since the activity handles these
		// changes itself rather than being recreated.
		this.handleScreenSize();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

}
