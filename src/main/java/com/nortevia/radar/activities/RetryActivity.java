/*
 * Re-runs a widget refresh without showing any layout. onCreate reads the widget ID from "WID" (-1
 * if absent) and creates a WidgetUpdater. It attaches this activity to the updater, then calls
 * refreshWidget with true.
 */
package com.nortevia.radar.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;

import com.nortevia.radar.R;
import com.nortevia.radar.widget.WidgetUpdater;

public class RetryActivity extends Activity {

	public RetryActivity() {
		MainActivity.currentActivity = this;
	}

	private void retryLoad()
	{
		Intent startingIntent = getIntent();
		int widgetId = startingIntent.getIntExtra("WID", -1);
		WidgetUpdater wu = new WidgetUpdater(this);
		// Set before refreshWidget so the updater can use this activity during the refresh.
		wu.activity = this;
		wu.refreshWidget(widgetId, true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		retryLoad();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
