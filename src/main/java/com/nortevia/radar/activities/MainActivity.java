/*
 * Routes a launch to the right radar screen, based on the intent extras. onCreate hands off to
 * setupFromIntent, which takes one of three paths. With a local radar ID it shows a RadarPage for
 * that station. A widget with no saved location is sent to widget settings. Otherwise it forwards
 * to NationalActivity, passing the widget's coordinates when there are any. The constructor stores
 * the instance in the static currentActivity, which every activity in this package overwrites in
 * its own constructor.
 */
package com.nortevia.radar.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.MobileAds;
import com.nortevia.radar.R;
import com.nortevia.radar.RadarSite;
import com.nortevia.radar.RadarUtils;
import com.nortevia.radar.pages.RadarPage;
import com.nortevia.radar.widget.SavedLocation;
import com.nortevia.radar.widget.WidgetUpdater;

public class MainActivity extends Activity {

	/**
	 * Holds the most recently constructed activity, because MainActivity, NationalActivity,
	 * PurchaseActivity, RetryActivity and SevereActivity each assign themselves here when
	 * constructed.
	 */
	public static Activity currentActivity;
	private RadarPage radarController;

	public MainActivity() {
		currentActivity = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupFromIntent();
	}

	private void setupFromIntent() {
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

		// Window features must be requested before any content is added, so this runs before
		// radarController.show().
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent startingIntent = getIntent();
		
		// -1 marks "no widget ID". A local radar ID is checked first, so it wins when both extras
		// are present.
		int widgetId = startingIntent.getIntExtra("WID", -1);
		String localRadarId = startingIntent.getStringExtra("RID_LOCAL_RADAR");

        RadarUtils.logDebug("WID:"+widgetId+", localRID:"+localRadarId, this);
		
		radarController = new RadarPage();

        Intent nationalIntent = new Intent(this, NationalActivity.class);
        // With neither extra set, the national map opens with no coordinates.
        boolean openNational = true;
		if (localRadarId != null) {
            openNational = false;
			RadarSite station = RadarSite.findById(localRadarId);
			radarController.setStation(station);
		} else if (widgetId != -1) {

			WidgetUpdater updater = new WidgetUpdater(this);

			String savedLocation = updater.getWidgetInfo(widgetId);
			// A null saved location means the widget was never configured. Settings opens in a
			// fresh cleared task, this activity finishes, and the return skips the rest.
			if (savedLocation == null) {
				Intent settingsIntent = new Intent(this,
						WidgetSettingsActivity.class);
				settingsIntent.putExtra("WID", widgetId);
				settingsIntent
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(settingsIntent);
				finish();
				return;
			}

			SavedLocation location = SavedLocation.parse(savedLocation);

			// Locations outside the national map area open the nearest local radar instead
			if (location.longitude < -125 || location.longitude > -66
					|| location.latitude < 18) {
				// Note there is no northern latitude limit. For example, longitude -150 or
				// latitude 15 picks the nearest site, while (60, -100) stays on the national map.
				RadarSite nearestSite = RadarSite.findNearest(location.latitude, location.longitude, false);
				radarController.setStation(nearestSite);
                openNational = false;
			}

            // These keys are read back as "lat" and "lon" by NationalActivity.
            nationalIntent.putExtra("lat", location.latitude);
            nationalIntent.putExtra("lon", location.longitude);
            nationalIntent.putExtra("city", location.name);
		}

        if(openNational) {
            // Finishing means Back does not return to this routing activity, which has no content
            // of its own.
            startActivity(nationalIntent);
            this.finish();
            return;
        }

		// Reached only when a station was set, either from the local radar ID or the nearest-site
		// fallback.
		radarController.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    return true;
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    return;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
