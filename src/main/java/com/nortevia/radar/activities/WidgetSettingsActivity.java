/*
 * Opens the widgets page for setup: onCreate upgrades legacy widget records first, then
 * setupWidget shows a WidgetsPage and, when a "WID" extra is present, passes that widget's stored
 * record to openWidgetPicker.
 */
package com.nortevia.radar.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.Toast;

import com.nortevia.radar.R;
import com.nortevia.radar.pages.WidgetsPage;
import com.nortevia.radar.widget.WidgetUpdater;

public class WidgetSettingsActivity extends Activity {

	public WidgetSettingsActivity(){
		MainActivity.currentActivity = this;
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
	                                Intent data) {
		// Any result is only shown as a toast with its request code.
		Toast.makeText(this, "Request Code: " + requestCode, Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The upgrade runs before super.onCreate and before setupWidget reads the widget's record.
		WidgetUpdater updater = new WidgetUpdater(this);
		updater.upgradeLegacyWidgets();
		super.onCreate(savedInstanceState);
		setupWidget();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private void setupWidget(){
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		int widgetId = getIntent().getIntExtra("WID", -1);
		WidgetsPage page = new WidgetsPage();
		page.loading = false;
		page.show();
		// -1 means no widget id was passed, so only the page is shown.
		if (widgetId != -1){
			String widgetInfo = new WidgetUpdater(this).getWidgetInfo(widgetId);
			page.openWidgetPicker(widgetId, widgetInfo);
		}
	}
}
