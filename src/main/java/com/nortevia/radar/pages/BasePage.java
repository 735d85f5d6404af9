/*
 * Holds the activity current at construction and shows a page by setting that activity's content
 * to layoutId.
 */
package com.nortevia.radar.pages;

import android.app.Activity;

import com.nortevia.radar.activities.MainActivity;

public class BasePage {
	public static BasePage instance;
	protected Activity activity;
	protected int layoutId;
	public boolean shown = false;
	
	/** Creates a new BasePage object. */
	public BasePage() {
		//Store context and instance
		activity = MainActivity.currentActivity;
		instance = this;
	}
	
	public void show() {
		// Subclasses must set layoutId before calling this, because it is never assigned here and
		// stays 0 otherwise.
		activity.setContentView(layoutId);
		shown = true;
	}
			
	
}
