/*
 * Lets the user pick and tune the location that one home-screen widget shows. onCreate inflates
 * the layout and calls initViews, which reads the widget id from the "WID" extra, binds the
 * buttons, loads the stored record into the controls and sizes the window. A location comes either
 * from the device position through the Find Me button or from a typed query geocoded in
 * submitCustomQuery. Both paths build a SavedLocation from the current zoom, theme, indicator and
 * opacity controls and store it through saveLocation. Zoom, theme and indicator changes are
 * written straight to the stored record by listeners, and opacity is written in onDestroy.
 */
package com.nortevia.radar.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nortevia.radar.R;
import com.nortevia.radar.RadarUtils;
import com.nortevia.radar.dialogs.MessageBoxDialog;
import com.nortevia.radar.dialogs.ProviderAlert;
import com.nortevia.radar.util.LocationFinder;
import com.nortevia.radar.widget.SavedLocation;
import com.nortevia.radar.widget.WidgetUpdater;

public class WidgetPickerActivity extends Activity {

	/**
	 * Id taken from the "WID" extra, or -1 when absent; every stored-record read and write is
	 * keyed by it.
	 */
	private int widgetId;
	private final WidgetPickerActivity activity = this;
	/**
	 * Window size in dp, -1 until initViews computes it.
	 */
	float windowHeight = -1f;
	float windowWidth = -1f;
	/**
	 * Set by the cancel button and by back while loading, so a location result that arrives later
	 * is dropped; each Find Me click resets it.
	 */
	boolean cancelled = false;

	RelativeLayout loadingPanel;
	RelativeLayout customPanel;
	RadioGroup zoomGroup;
	RadioGroup themeGroup;
	SeekBar opacitySlider;
	ImageView proImage;

	/**
	 * Publishes this instance through MainActivity.currentActivity, which the text watcher below
	 * logs with.
	 */
	public WidgetPickerActivity(){
		MainActivity.currentActivity = this;
	}

	private void initViews(){
		loadingPanel = (RelativeLayout)findViewById(R.id.pickerLoadingPanel);
		zoomGroup = (RadioGroup)activity.findViewById(R.id.pickerZoomRadioGroup);
		themeGroup = (RadioGroup)activity.findViewById(R.id.pickerThemeRadioGroup);
		customPanel = (RelativeLayout)findViewById(R.id.pickerCustomPanel);
		proImage = (ImageView)activity.findViewById(R.id.pickerProImage);
		opacitySlider = (SeekBar)activity.findViewById(R.id.pickerOpacitySlider);

		this.widgetId = getIntent().getIntExtra("WID", -1);
		TextView optionsLoadingText = (TextView)activity.findViewById(R.id.pickerOptionsLoadingText);
		RelativeLayout optionsLoadingPanel = (RelativeLayout)activity.findViewById(R.id.pickerOptionsLoadingPanel);
		String widgetInfo = new WidgetUpdater(activity).getWidgetInfo(this.widgetId);
		// A record without "|" is treated as absent: no region check, no values loaded.
		if (widgetInfo != null && widgetInfo.contains("|")){
			SavedLocation savedLocation = SavedLocation.parse(widgetInfo);
			// A saved point west of -125 or east of -66 longitude, or south of 18 latitude,
			// returns here after binding the buttons and loading the saved values. That skips the
			// window sizing below, and the options panel stays hidden.
			if (savedLocation.longitude < -125 || savedLocation.longitude > -66 || savedLocation.latitude < 18){
				optionsLoadingText.setText("Additional Customization Options Not Available Outside Contiguous U.S.");
				setupListeners();
				populateFields();
				return;
			}
		}
		// The options panel is hidden and the controls shown only when there is no record or the
		// point lies inside the bounds checked above.
		optionsLoadingPanel.setVisibility(View.GONE);
		zoomGroup.setVisibility(View.VISIBLE);
		themeGroup.setVisibility(View.VISIBLE);
		opacitySlider.setVisibility(View.VISIBLE);
		setupListeners();
		populateFields();

		// Screen size converted to dp, capped and trimmed, then back to pixels; e.g. 1080x1920 px
		// at density 3 gives 360x640 dp, width 360-10=350, height capped to 520 then 520-130=390,
		// so the window is 1050x1170 px.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = getResources().getDisplayMetrics();
		display.getMetrics ( outMetrics );
		float density  = getResources().getDisplayMetrics().density;

		windowHeight = outMetrics.heightPixels / density;
		windowWidth = outMetrics.widthPixels / density;

		if (windowWidth > 360){
			windowWidth = 360f;
		}

		windowWidth -= 10f;

		if (windowHeight > 520){
			windowHeight = 520f;
		}

		windowHeight -= 130f;

		int h = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, windowWidth, outMetrics));
		int v = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, windowHeight, outMetrics));

		activity.getWindow().setLayout(h, v);
	}

	/**
	 * Zoom 8, 7, 6 check high, medium and low, and any other zoom checks none; theme 1 is light, 2
	 * satellite, anything else dark; a nonzero showDot checks the indicator box.
	 */
	private void setCheckedButtons(int zoom, int theme, int showDot){
		RadioButton highButton = (RadioButton)findViewById(R.id.pickerHighButton);
		RadioButton mediumButton = (RadioButton)findViewById(R.id.pickerMediumButton);
		RadioButton lowButton = (RadioButton)findViewById(R.id.pickerLowButton);
		RadioButton darkButton = (RadioButton)findViewById(R.id.pickerDarkButton);
		RadioButton lightButton = (RadioButton)findViewById(R.id.pickerLightButton);
		RadioButton satButton = (RadioButton)findViewById(R.id.pickerSatButton);
		CheckBox pinBox = (CheckBox)findViewById(R.id.pickerLiBox);
		switch (zoom){
			case 8:
				highButton.setChecked(true);
				break;
			case 7:
				mediumButton.setChecked(true);
				break;
			case 6:
				lowButton.setChecked(true);
				break;
		}
		switch (theme){
			default:
				darkButton.setChecked(true);
				break;
			case 1:
				lightButton.setChecked(true);
				break;
			case 2:
				satButton.setChecked(true);
				break;
		}
		pinBox.setChecked(showDot != 0);
	}

	/**
	 * Overwrites the widget's stored record, refreshes the widget and closes the activity, so
	 * onDestroy runs after the new record is stored.
	 */
	private void saveLocation(SavedLocation location){
		WidgetUpdater updater = new WidgetUpdater(this);
		updater.activity = this;
		updater.saveWidgetInfo(widgetId, location.serialize());
		updater.refreshWidget(widgetId, true);
		finish();
	}

	/**
	 * Reverse of setCheckedButtons; with no zoom button checked it falls back to 6, the low level.
	 */
	private int getSelectedZoom(){
		RadioButton highButton = (RadioButton)findViewById(R.id.pickerHighButton);
		RadioButton mediumButton = (RadioButton) findViewById(R.id.pickerMediumButton);
		RadioButton lowButton = (RadioButton) findViewById(R.id.pickerLowButton);
		if (highButton.isChecked()){
			return 8;
		}
		if (mediumButton.isChecked()){
			return 7;
		}
		if (lowButton.isChecked()){
			return 6;
		}
		return 6;
	}

	/**
	 * Light maps to 1, satellite to 2, and dark or nothing checked to 0.
	 */
	private int getSelectedTheme(){
		RadioButton darkButton = (RadioButton)findViewById(R.id.pickerDarkButton);
		RadioButton lightButton = (RadioButton) findViewById(R.id.pickerLightButton);
		RadioButton satButton = (RadioButton) findViewById(R.id.pickerSatButton);
		if (lightButton.isChecked()){
			return 1;
		}
		if (satButton.isChecked()){
			return 2;
		}
		if (darkButton.isChecked()){
			return 0;
		}
		return 0;
	}

	private void populateFields(){
		WidgetUpdater updater = new WidgetUpdater(this);
		String widgetInfo = updater.getWidgetInfo(this.widgetId);

		if (widgetInfo != null && widgetInfo.contains("|")){
			SavedLocation savedLocation = SavedLocation.parse(widgetInfo);
			setCheckedButtons(savedLocation.zoom, savedLocation.layer, savedLocation.enabled);
			// Stored alpha is a 0 to 1 fraction scaled to the slider's percent, e.g. 0.75 becomes
			// 75.
			opacitySlider.setProgress((int) Math.round(savedLocation.alpha * 100f));

			EditText textBox = (EditText)findViewById(R.id.pickerTextBox);
			// The placeholder name "Unknown Location" is not copied, so the box stays empty for
			// typing.
			if (!savedLocation.name.equals("Unknown Location")){
				textBox.setText(savedLocation.name);
			}
		}
		// The change listeners are bound only after the saved values are applied, so the
		// setChecked calls above do not trigger a save and refresh; on the UI thread runOnUiThread
		// runs the Runnable at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bindChangeListeners();
			}
		});
	}

	/**
	 * The loading and custom panels each replace the zoom, theme and opacity controls while shown,
	 * and their hide methods show those controls again.
	 */
	private void showLoadingPanel(){
		loadingPanel.setVisibility(View.VISIBLE);
		zoomGroup.setVisibility(View.GONE);
		themeGroup.setVisibility(View.GONE);
		opacitySlider.setVisibility(View.GONE);
	}

	private void hideLoadingPanel(){
		loadingPanel.setVisibility(View.GONE);
		zoomGroup.setVisibility(View.VISIBLE);
		themeGroup.setVisibility(View.VISIBLE);
		opacitySlider.setVisibility(View.VISIBLE);
	}

	private void showCustomPanel(){
		customPanel.setVisibility(View.VISIBLE);
		zoomGroup.setVisibility(View.GONE);
		themeGroup.setVisibility(View.GONE);
		opacitySlider.setVisibility(View.GONE);
	}

	private void hideCustomPanel(){
		customPanel.setVisibility(View.GONE);
		zoomGroup.setVisibility(View.VISIBLE);
		themeGroup.setVisibility(View.VISIBLE);
		opacitySlider.setVisibility(View.VISIBLE);
	}

	private void setupListeners(){
		Button auto = (Button)findViewById(R.id.pickerAutoButton);
		auto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RadarUtils.logDebug("PickerDialog: Find Me button clicked. Starting LocationFinder.", activity);
				// Clears any earlier cancel so this search's result is not dropped.
				cancelled = false;
				final LocationFinder finder = new LocationFinder(activity);

				// With GPS off no search starts; the provider alert is shown instead.
				if (finder.isGpsEnabled()){
					showLoadingPanel();
					finder.onLocationFound = new Runnable() {
						@Override
						public void run() {
							// A cancelled search's result is ignored entirely, leaving the panels
							// as the cancel handler set them.
							if (!cancelled){
								RadarUtils.logDebug("PickerDialog: LocationFinder finished. Hiding loadingPanel. Getting Address.", activity);
								Location location = finder.lastLocation;
								// A null lastLocation means the finder failed; a message is shown
								// and nothing is saved.
								if (location == null){
									RadarUtils.logDebug("!!!!! LocationFinder.location = null. This means the LocationFinder had an error finding the user's location.", activity);
									MessageBoxDialog.showMessage("Location Error", "Weather Radar Widget ran into a bit of a problem while finding your location. Please try again, and make sure GPS location is turned on in your phone's settings.");
								} else {
									Address locationAddress = finder.getAddress(location);
									String locationName = finder.getDisplayName(locationAddress, location);
									// Slider progress is 0 to 100 and is divided by 100 below,
									// e.g. 60 gives alpha 0.6.
									double opacity = opacitySlider.getProgress();
									int zoom = getSelectedZoom();
									int theme = getSelectedTheme();
									CheckBox pinBox = (CheckBox)activity.findViewById(R.id.pickerLiBox);
									int lIndicator = pinBox.isChecked() ? 1 : 0;

									Toast.makeText(activity, "Your location is: " + locationName, Toast.LENGTH_SHORT).show();
									SavedLocation savedLocation = new SavedLocation(location.getLatitude(), location.getLongitude(), locationName, zoom, theme, lIndicator, opacity / 100d);

									RadarUtils.logDebug("New Location Selected: " + savedLocation.serialize(), activity);
									// saveLocation finishes the activity, but hideLoadingPanel
									// below still runs in this callback.
									saveLocation(savedLocation);
								}

								hideLoadingPanel();
							}
						}
					};
					finder.findLocation();
				} else {
					ProviderAlert.show();
				}
			}
		});

		Button cancel = (Button)findViewById(R.id.pickerCancelButton);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideLoadingPanel();
				cancelled = true;
			}
		});

		final EditText textBox = (EditText)findViewById(R.id.pickerTextBox);
		Button customButton = (Button)findViewById(R.id.pickerCustomButton);
		customButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RadarUtils.logDebug("PickerDialog: Custom button clicked. Showing Custom Panel.", activity);
				// Forces the keyboard open so the query box can be typed into right away.
				activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				showCustomPanel();
			}
		});

		// Tapping selects the whole text so typing replaces the old name.
		textBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textBox.selectAll();
			}
		});
		textBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Enter arrives as a newline in the text; it is stripped and the query submitted.
				// The setText call fires this watcher again, but that pass finds no newline and
				// stops.
				String text = textBox.getText().toString();
				if (text.contains("\n")){
					text = text.replace("\n", "");
					textBox.setText(text);
					RadarUtils.logDebug("Enter was pressed", MainActivity.currentActivity);
					submitCustomQuery();
				}
			}
		});

		Button okButton = (Button)findViewById(R.id.pickerOkButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitCustomQuery();
			}
		});

	}

	/**
	 * Each listener rereads the stored record, changes only its own field when it differs, saves,
	 * refreshes the widget and shows a toast; with no stored record the change is not persisted
	 * here and only feeds a later save.
	 */
	private void bindChangeListeners(){
		final CheckBox checkBox = (CheckBox)findViewById(R.id.pickerLiBox);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int lIndicator = checkBox.isChecked() ? 1 : 0;
				WidgetUpdater updater = new WidgetUpdater(activity);
				String widgetInfo = updater.getWidgetInfo(widgetId);
				// Only null is checked here, not the "|" test used in populateFields.
				if (widgetInfo != null){
					SavedLocation savedLocation = SavedLocation.parse(widgetInfo);
					if (savedLocation.enabled != lIndicator){
						savedLocation.enabled = lIndicator;
						updater.saveWidgetInfo(widgetId, savedLocation.serialize());
						updater.refreshWidget(widgetId, true);
						Toast.makeText(activity, "Location Indicator Updated.", Toast.LENGTH_SHORT).show();
						RadarUtils.logDebug("User Changed Location Indicator For Widget #" + widgetId + " To " + lIndicator, activity);
					}
				}
			}
		});

		zoomGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The passed id is replaced by the group's current checked id before the lookup.
				checkedId = zoomGroup.getCheckedRadioButtonId();
				RadioButton groupButton = (RadioButton)activity.findViewById(checkedId);
				if (groupButton.isChecked()) {
					// Zoom comes from the button's label text: "Medium" gives 7, "High" 8, any
					// other label 6, so renaming the labels changes the stored value.
					String selectedZoom = (String)groupButton.getText();
					int zoom = 6;
					if (selectedZoom.equals("Medium")) { zoom = 7; }
					if (selectedZoom.equals("High")) { zoom = 8; }
					WidgetUpdater updater = new WidgetUpdater(activity);
					String widgetInfo = updater.getWidgetInfo(widgetId);
					if (widgetInfo != null) {
						SavedLocation savedLocation = SavedLocation.parse(widgetInfo);
						if (savedLocation.zoom != zoom){
							int oldLevel = savedLocation.zoom;
							savedLocation.zoom = zoom;
							updater.saveWidgetInfo(widgetId, savedLocation.serialize());
							updater.refreshWidget(widgetId, true);
							Toast.makeText(activity, "Zoom Level Updated.", Toast.LENGTH_SHORT).show();
							RadarUtils.logDebug("User Changed Zoom Level For Widget #" + widgetId + " From " + oldLevel + " To " + zoom, activity);
						}
					}
				}
			}
		});

		themeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				checkedId = themeGroup.getCheckedRadioButtonId();
				RadioButton groupButton = (RadioButton)activity.findViewById(checkedId);
				if (groupButton.isChecked()) {
					String selectedTheme = (String)groupButton.getText();
					// Theme also comes from the label: "Light" gives 1, "Satellite" 2, any other
					// label 0.
					int theme = 0;
					if (selectedTheme.equals("Light")) { theme = 1; }
					if (selectedTheme.equals("Satellite")) { theme = 2; }
					WidgetUpdater updater = new WidgetUpdater(activity);
					String widgetInfo = updater.getWidgetInfo(widgetId);
					if (widgetInfo != null) {
						SavedLocation savedLocation = SavedLocation.parse(widgetInfo);
						if (savedLocation.layer != theme){
							int oldLayer = savedLocation.layer;
							savedLocation.layer = theme;
							updater.saveWidgetInfo(widgetId, savedLocation.serialize());
							updater.refreshWidget(widgetId, true);
							Toast.makeText(activity, "Theme Updated.", Toast.LENGTH_SHORT).show();
							RadarUtils.logDebug("User Changed Theme For Widget #" + widgetId + " From " + oldLayer
									+ " To " + theme, activity);
						}
					}
				}
			}
		});
	}

	/**
	 * Geocodes the typed text and accepts only results with country code US, PR or GU. The name
	 * becomes "Locality, AdminArea" when both are present, otherwise the typed text is kept. No
	 * result or another country shows a message and saves nothing.
	 */
	private void submitCustomQuery(){
		EditText textBox = (EditText)findViewById(R.id.pickerTextBox);
		RadarUtils.logDebug("PickerDialog: Custom OK Button Clicked. Geocoding Query Entered In Text Box.", this);
		String locationName = textBox.getText().toString();
		LocationFinder finder = new LocationFinder(activity);
		Address result = finder.getLocationFromQuery(locationName);
		if (result != null) {
			if ("US".equals(result.getCountryCode()) || "PR".equals(result.getCountryCode()) || "GU".equals(result.getCountryCode())) {
				if (result.getAdminArea() != null && result.getLocality() != null) {
					locationName = result.getLocality() + ", " + result.getAdminArea();
				}

				double opacity = opacitySlider.getProgress();
				int zoom = getSelectedZoom();
				int theme = getSelectedTheme();
				CheckBox pinBox = (CheckBox)activity.findViewById(R.id.pickerLiBox);
				int lIndicator = pinBox.isChecked() ? 1 : 0;

				SavedLocation savedLocation = new SavedLocation(result.getLatitude(), result.getLongitude(), locationName, zoom, theme, lIndicator, opacity / 100d);
				RadarUtils.logDebug("Result of GeoCoded Query is: " + savedLocation.serialize(), this);
				// Any registered location listener is notified before the new record is saved.
				if (RadarUtils.listener != null){
					RadarUtils.listener.onLocationChanged();
				}
				// saveLocation finishes the activity, and hideCustomPanel then resets the panel.
				saveLocation(savedLocation);
				hideCustomPanel();
			} else {
				MessageBoxDialog.showMessage("Location Error", "Sorry, but we do not support locations outside of the US. This is because we get our data from the US national weather service, which is limited to US weather data.");
			}
		} else {
			MessageBoxDialog.showMessage("Location Error", "We couldn't locate the term you entered. Please check your spelling, and use the 'City, State' or ZIP code format.");
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
	                                Intent data) {

	}

	/**
	 * Back first closes the custom panel, then cancels a running location search, and only
	 * otherwise leaves the activity.
	 */
	@Override
	public void onBackPressed() {
		if (customPanel.getVisibility() == View.VISIBLE){
			hideCustomPanel();
			return;
		}

		if (loadingPanel.getVisibility() == View.VISIBLE){
			cancelled = true;
			hideLoadingPanel();
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The layout must be set before initViews, which looks up every view by id.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picker_dialogue);
		this.initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * The slider has no listener, so opacity is persisted only here. The exact double compare
	 * skips the write when the value is unchanged, e.g. stored 0.5 with slider at 50.
	 */
	@Override
	public void onDestroy(){
		double newOpacity = opacitySlider.getProgress() / 100d;
		WidgetUpdater updater = new WidgetUpdater(activity);
		String widgetInfo = updater.getWidgetInfo(widgetId);
		if (widgetInfo != null){
			SavedLocation savedLocation = SavedLocation.parse(widgetInfo);
			if (savedLocation.alpha != newOpacity){
				savedLocation.alpha = newOpacity;
				updater.saveWidgetInfo(widgetId, savedLocation.serialize());
				updater.refreshWidget(widgetId, true);
				Toast.makeText(activity, "Opacity Level Updated.", Toast.LENGTH_SHORT).show();
				RadarUtils.logDebug("User Changed Opacity For Widget #" + widgetId + " To " + newOpacity, activity);
			}
		}
		super.onDestroy();
	}
}
