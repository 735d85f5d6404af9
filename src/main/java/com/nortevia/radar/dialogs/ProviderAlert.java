package com.nortevia.radar.dialogs;

/**
 * Tells the user that location is turned off, on MainActivity.currentActivity.
 */
public class ProviderAlert {

	public static void show(){
		MessageBoxDialog.showMessage("Location Turned Off", "Location is turned off on your phone. " +
				"Please turn on Location in your phone's settings, then try again.");
	}

}
