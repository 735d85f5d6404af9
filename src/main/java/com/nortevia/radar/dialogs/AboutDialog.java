package com.nortevia.radar.dialogs;

import android.app.Activity;

import com.nortevia.radar.R;
import com.nortevia.radar.activities.MainActivity;

/**
 * Shows the app's name and version on MainActivity.currentActivity.
 */
public class AboutDialog {

	public static void show(){
		Activity activity = MainActivity.currentActivity;
		String version = "";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// The version line stays empty.
		}
		MessageBoxDialog.showMessage("About", activity.getString(R.string.app_name) + "\nVersion " + version);
	}

}
