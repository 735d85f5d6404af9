/*
 * Shows the stored error text for one home-screen widget. onCreate reads the widget id from the
 * launching intent's "WID" extra, asks WidgetUpdater for that widget's error message, and shows it
 * in quotes in the error layout.
 */
package com.nortevia.radar.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.nortevia.radar.R;
import com.nortevia.radar.widget.WidgetUpdater;

public class ErrorActivity extends Activity {

	public ErrorActivity(){
		// Set at construction, before onCreate runs, so code that reads
		// MainActivity.currentActivity reaches this screen.
		MainActivity.currentActivity = this;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		showError();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration c){
		super.onConfigurationChanged(c);
		
	}
	
	private void showError(){
		
		// A missing extra gives -1, which is still passed on to getErrorMessage.
		int wid = getIntent().getIntExtra("WID", -1);
		
		String error = new WidgetUpdater(this).getErrorMessage(wid);
		
		// The layout must be set before findViewById, or the text view lookup finds nothing.
		setContentView(R.layout.error_layout);
		TextView tv = (TextView)findViewById(R.id.errorDetailsText);
		tv.setText("'" + error + "'");
		
	}

	
}
