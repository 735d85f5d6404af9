package com.nortevia.radar.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.radar.R;
import com.nortevia.radar.activities.MainActivity;

/**
 * Static helper that shows a one-button message dialog on MainActivity.currentActivity.
 */
public class MessageBoxDialog {


	public static Activity activityToFinish;
	
	/**
	 * The dialog is attached to whichever activity registered itself as currentActivity most
	 * recently. If activityToFinish is set, that activity is finished right after the dialog is
	 * shown.
	 */
	public static void showMessage(String title, String text){

		//Declare the dialog
		final Dialog d = new Dialog(MainActivity.currentActivity);
		//Setup the dialog
		d.setContentView(R.layout.message_box);
		d.setTitle(title);
		//Set The Text
		TextView tv =  (TextView)d.findViewById(R.id.messageBoxText);
		tv.setText(text);
		//Attempt to show the dialog
		d.show();
		Button okay = (Button)d.findViewById(R.id.messageBoxOkayButton);
		//Setup a click listener
		okay.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				d.dismiss();
			}
			
		});
		
		//If we set an activity under activityToFinish, finish it.
		if(activityToFinish != null)activityToFinish.finish();
	
	}

}
