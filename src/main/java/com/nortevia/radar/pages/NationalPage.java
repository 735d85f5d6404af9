package com.nortevia.radar.pages;

import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.nortevia.radar.R;
import com.nortevia.radar.RadarUtils;
import com.nortevia.radar.GeoPoint;
import com.nortevia.radar.RadarSite;
import com.nortevia.radar.RadarTileProvider;
import com.nortevia.radar.activities.ForecastActivity;
import com.nortevia.radar.activities.MainActivity;
import com.nortevia.radar.activities.SevereActivity;
import com.nortevia.radar.activities.WidgetSettingsActivity;
import com.nortevia.radar.dialogs.AboutDialog;
import com.nortevia.radar.dialogs.MessageBoxDialog;
import com.nortevia.radar.dialogs.ReviewDialog;
import com.nortevia.radar.warnings.Warning;
import com.nortevia.radar.warnings.WarningsDownloader;
import com.nortevia.radar.util.AppPrefs;
import com.nortevia.radar.util.LocationFinder;
import com.nortevia.radar.widget.WidgetUpdater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the national radar map: six timed tile overlays played as a loop, severe weather polygons
 * that open details when tapped, a settings panel and ads.
 */
public class NationalPage extends BasePage implements OnMapReadyCallback {
	//MAIN COMPONENTS
	private GoogleMap map;
	private LinearLayout settingsView;
	private InterstitialAd interstitialAd;
	/**
	 * Extra ticks past each end of the frame loop. clamp holds the first or last overlay during
	 * them, so the loop pauses at both ends.
	 */
	private static int overshoot = 2;
	private static int undershoot = 2;
	
	//SAVED MAP CENTER, USED WHEN THE MAP IS READY
	public GeoPoint savedCenter = null;

	//VARIABLES FOR THE ANIMATION ROUTINE
	final int overlayCount = 6;
	final int overlayStep = 5;
	private int frameIndex = 0;
	public boolean bounce = false;
	private Timer animationTimer = new Timer();
	/**
	 * Index 0 holds the oldest frame and the last index the newest; addOverlays fills it in
	 * reverse.
	 */
	TileOverlay[] overlays = new TileOverlay[overlayCount];
	
	//WARNING POLYGONS / THEIR VISUAL OUTLINES
	ArrayList<Polygon> warningPolygons = new ArrayList<Polygon>();
	/**
	 * warningOutlines, warningPolygons and warningAlerts are parallel lists. The tap handler reads
	 * an alert by the index of its matching outline, so the three are always appended and cleared
	 * together.
	 */
	ArrayList<LatLng[]> warningOutlines = new ArrayList<LatLng[]>();
	ArrayList<Warning> warningAlerts = new ArrayList<Warning>();
	private boolean warningsLoading = false;
	
	//AD SETUP ROUTINE VARIABLES
	private boolean adSetUp = false;
	
	/**
	 * Assumes min <= max; e.g. clamp(7, 0, 5) is 5 and clamp(-2, 0, 5) is 0.
	 */
	private int clamp(int input, int min, int max) {
		if(input < min) input = min;
		else if(input > max) input = max;
		return input;
	}
	
	private void moveCamera(GoogleMap map, double lat , double lon, int zoom) {
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom));
	}
	
	/**
	 * Overlay i covers (i + 1) * overlayStep minutes and is stored at index 5 - i, so overlays[0]
	 * is 30 minutes old and overlays[5] is 5.
	 */
	private void addOverlays(GoogleMap map) {
		for(int i = 0; i < overlayCount; i++) {
			// mesonetServer is picked at random from 1 to 3 for each overlay.
			int mesonetServer = new Random().nextInt(3) + 1;
			RadarTileProvider provider = new RadarTileProvider(256, 256, mesonetServer);
			provider.minuteInterval = (i + 1) * overlayStep;
			
			TileOverlay overlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(provider));
			overlays[overlays.length - 1 - i] = overlay;
			RadarUtils.logDebug("Overlay #" + i + "Added, Age: " + provider.minuteInterval, null);
		}
	}
	
	
	private void setupControls(final GoogleMap map) {
		//Toggle settings frame
		ImageView settingsButton = (ImageView) activity.findViewById(R.id.nationalSettingsButton);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleSettings();
			}
		});
		
		//Toggle settings frame
		ImageView dotsButton = (ImageView) activity.findViewById(R.id.nationalDotsButton);
		dotsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleSettings();
			}
		});
		
		//THE PAUSE BUTTON
		final ImageView pauseButton = (ImageView) activity.findViewById(R.id.nationalPauseButton);
		pauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A null timer marks the paused state; startAnimation creates a new one.
				if(animationTimer != null) {
					animationTimer.cancel();
					animationTimer = null;
					pauseButton.setImageResource(R.drawable.btn_play);
				} else {
					startAnimation();
					pauseButton.setImageResource(R.drawable.btn_pause);
				}
			}
		});
		
		//Widget settings
		Button widgetButton = (Button) activity.findViewById(R.id.nationalWidgetsButton);
		widgetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, WidgetSettingsActivity.class));
			}
		});
		
		//Forecast
		Button forecastButton = (Button) activity.findViewById(R.id.nationalForecastButton);
		forecastButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, ForecastActivity.class));
			}
		});
		
		//THE SATELLITE MODE
		final RadioButton satButton = (RadioButton) activity.findViewById(R.id.nationalSatelliteButton);
		satButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppPrefs.setSatellite(isChecked,  activity);
				int value = isChecked ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL;
				map.setMapType(value);
			}
		});
		
		//THE BOUNCE BUTTON
		final CheckBox rockButton = (CheckBox) activity.findViewById(R.id.nationalRockBox);
		rockButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				bounce = isChecked;
				rockButton.setChecked(isChecked);
			}
		});
		
		//THE INVERT RADAR BUTTON
		final CheckBox invertButton = (CheckBox) activity.findViewById(R.id.nationalInvertBox);
		invertButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The flag is set before addOverlays builds the new providers, and the array
				// entries are replaced by the rebuilt overlays.
				RadarTileProvider.convertToPng = isChecked;
				for(TileOverlay overlay : overlays) {
					overlay.remove();
				}
				addOverlays(map);
			}
		});
		
		//THE WARNINGS BUTTON
		final CheckBox warningsBox = (CheckBox) activity.findViewById(R.id.nationalWarningsBox);
		warningsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					loadWarnings();
				} else {
					//DELETE THE POLYGONS
					for(int i = 0; i < warningPolygons.size(); i++) {
						warningPolygons.get(i).remove();
					}
					//CLEAR THE COLLISIONS/POLYGONS/ALERTS LISTS.
					warningPolygons.clear();
					warningOutlines.clear();
					warningAlerts.clear();
					//CLEAR THE MAIN ALERTS LIST
					WarningsDownloader.warnings.clear();
					//FINALLY HIDE THE WARNINGS LAYOUT
					activity.findViewById(R.id.nationalWarningsHolder).setVisibility(View.GONE);
				}
			}
		});
		
		//LOAD THE CURRENT TOGGLE OPTIONS FROM APPPREFS
		boolean isSat = AppPrefs.isSatellite(activity);
		satButton.setChecked(isSat);
		int mode = isSat ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL;
		if(this.map != null) {
			this.map.setMapType(mode);
		}
		
		SeekBar slider = (SeekBar) activity.findViewById(R.id.nationalSpeedSlider);
		//Load the speed slider's value from settings.
		int sliderValue = AppPrefs.getSpeedSliderValue(activity);
		// Stored values below 0, or above the maximum, fall back to 60% of the maximum, e.g. 60 for
		// a maximum of 100.
		if(sliderValue < 0 || sliderValue > slider.getMax()) {
			sliderValue = (int)(slider.getMax() * 0.6f);
		}
		slider.setProgress(sliderValue);
		// The loop was started before the saved speed was restored, so it restarts at that speed.
		if(this.map != null) startAnimation();
		// The listener is attached after setProgress, so restoring the saved value neither writes
		// it back nor restarts the animation.
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				AppPrefs.setSpeedSliderValue(progress, activity);
				// While paused the new speed is only saved; play starts the loop at it.
				if(animationTimer != null) startAnimation();
			}
		});
		
		
		TextView localRadarLink = (TextView) activity.findViewById(R.id.localRadarLink);
		SpannableString content = new SpannableString("View Local Radar");
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
	    localRadarLink.setText(content);
	    localRadarLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LatLng center = map.getCameraPosition().target;
				RadarSite site = RadarSite.findNearest(center.latitude, center.longitude, false);
				Intent localRadarIntent = new Intent(activity, MainActivity.class);
				localRadarIntent.putExtra("RID_LOCAL_RADAR", site.id);
				activity.startActivity(localRadarIntent);
			}
	    });
	    
	    
		TextView aboutLink = (TextView) activity.findViewById(R.id.nationalAboutLink);
		SpannableString content2 = new SpannableString("About the App");
		content2.setSpan(new UnderlineSpan(), 0, content2.length(), 0);
		aboutLink.setText(content2);
		aboutLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AboutDialog.show();
			}
		});
	}
	
	private void initPage() {
		settingsView = (LinearLayout) activity.findViewById(R.id.nationalSettingsView);
		RadarUtils.logDebug("NationalPage: Adding Overlays...", null);
		
		//LOAD THE MAP AND THE ADVERT STUFF
		MapFragment mapFrag = (MapFragment)activity.getFragmentManager().findFragmentById(R.id.map); 
		// The map arrives later in onMapReady, which is where the controls get wired.
		mapFrag.getMapAsync(this);
		// adSetUp keeps a repeated show from creating a second interstitial.
		if(!adSetUp) setupAd();
		
		AdView banner = (AdView) activity.findViewById(R.id.adView);
		banner.setVisibility(View.VISIBLE);
		banner.loadAd(new AdRequest.Builder().build());
	}
	
	
	/** Starts parsing and downloading the warnings if they are not already being downloaded. */
	private void loadWarnings() { 
		// warningsLoading blocks overlapping downloads; the checkbox stays disabled until onParsed
		// has run.
		if(!warningsLoading) {
			warningsLoading = true;
			
			final CheckBox warningsBox = (CheckBox) activity.findViewById(R.id.nationalWarningsBox);
			warningsBox.setEnabled(false);
			
			WarningsDownloader.onParsed = new Runnable() {
				public void run() {
					// showWarnings touches views, so the callback is posted to the UI thread.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							showWarnings();
							warningsLoading = false;
							warningsBox.setEnabled(true);
							warningsBox.setText("Show Warnings");
							activity.findViewById(R.id.nationalWarningsHolder).setVisibility(View.VISIBLE);
						}
					});
				}
			};
			WarningsDownloader.download(activity);
		}
	}
	
	/** Processes the list of Warning objects, draws them on the map and
	 *  shows the labels for each warning. */
	private void showWarnings() {
		RadarUtils.logDebug("ON WARNINGS LOADED", activity);
		// With an empty list the holder is hidden and the loop does not run. On any exception,
		// polygons already added stay on the map and in the lists.
		try {
			//IF NO WARNINGS SIMPLY HIDE THE WARNINGS FRAME AND EXIT
			if(WarningsDownloader.warnings.size() == 0) activity.findViewById(R.id.nationalWarningsHolder).setVisibility(View.INVISIBLE);
			
			//FOR EVERY WARNINGS
			for(int i = 0; i < WarningsDownloader.warnings.size(); i++) {
				//THIS OBJECT HOLDS THE TYPE AND GEOGRAPHIC COORDINATES FOR THE POLYGON
				Warning warning = WarningsDownloader.warnings.get(i);
				
				//SHOW THE WARNINGS FRAME
				activity.findViewById(R.id.nationalWarningsHolder).setVisibility(View.VISIBLE);
				
				//COLORS FOR WARNING POLYGONS VARY BY WARNING. DEFAULT TO BLACK FOR UNHANDLED WARNING TYPES
				int color = Color.BLACK;
				
				//TORNADO WARNING = RED
				if(warning.type == 1) {
					color = Color.argb(210, 255, 0, 0);
					activity.findViewById(R.id.warn_tornado).setVisibility(View.VISIBLE);
				}
				
				//THUNDERSTORM WARNING = ORANGE
				if(warning.type == 2) {
					color = Color.argb(210, 255, 102, 0);
					activity.findViewById(R.id.warn_tstm).setVisibility(View.VISIBLE);
				}
				
				//FLOOD WARNING = GREEN
				if(warning.type == 5) {
					activity.findViewById(R.id.warn_flood).setVisibility(View.VISIBLE);
					color = Color.argb(150, 0, 255, 0);
				}
				//FLASH_FLOOD = GREEN
				if(warning.type == 4) {
					activity.findViewById(R.id.warn_flashflood).setVisibility(View.VISIBLE);
					color = Color.argb(150, 0, 255, 0);
				}
				
				//SNOW = GRAY
				if(warning.type == 7 || warning.type == 6) {
					activity.findViewById(R.id.warn_snow).setVisibility(View.VISIBLE);
					color = Color.argb(150, 150, 150, 150);
				}
				
				//RIP CURRENT / BEACH
				if(warning.type == 10) {
					activity.findViewById(R.id.warn_rip).setVisibility(View.VISIBLE);
					color = Color.argb(150, 0, 225, 255);
				}
				
				//TROPICAL STORM/HURRICANE
				if(warning.type == 3) {
					activity.findViewById(R.id.warn_tropical).setVisibility(View.VISIBLE);
					color = Color.argb(150, 255, 0, 255);
				}
				
				//OTHER
				if(warning.type == 9) {
					activity.findViewById(R.id.warn_other).setVisibility(View.VISIBLE);
					color = Color.argb(150, 222, 193, 29);
				}
				
				//WIND
				if(warning.type == 8) {
					activity.findViewById(R.id.warn_wind).setVisibility(View.VISIBLE);
					color = Color.argb(150, 0, 255, 183);
				}
				
				//DEFAULT TO A TRANSPARENT POLYGON OUTLINE
				int polygonOutline = 0x00000000;
				//WARNINGS OF KIND 1 GET A BLACK OUTLINE
				if(warning.kind == 1) {
					polygonOutline = Color.argb(150, 0, 0, 0);
				}
				
				//CREATE A NEW POLYGON WITH OUR COLORS AND GEOGRAPHIC COORDINATES.
				PolygonOptions polygonOptions = new PolygonOptions()
				.addAll(Arrays.asList(warning.points))
				.strokeColor(polygonOutline)
				.fillColor(color)
				.strokeWidth(2f);
				
				//ADD POLYGON TO THE MAP
				Polygon poly = map.addPolygon(polygonOptions);
				// Of the values set below, the last matching one wins: a kind-1 thunderstorm
				// warning ends at 750 and a kind-1 tornado warning at 1000.
				poly.setZIndex(0f);
				
				//WARNINGS OF KIND 1 ARE RAISED ABOVE THE REST
				if(warning.kind == 1) {
					poly.setZIndex(500f);
				}
				//FLASH FLOOD WARNINGS GO HIGHER
				if(warning.type == 4) {
					poly.setZIndex(600f);
				}
				
				if(warning.type == 2) {
					poly.setZIndex(750f);
				}
				
				//TORNADO WARNING GETS TOP
				if(warning.type == 1) {
					poly.setZIndex(1000f);
				}
				
				//ADD COLLISION TOO
				warningOutlines.add(warning.points);
				warningPolygons.add(poly);
				warningAlerts.add(warning);
			}
		} catch (Exception ex2) {
			Toast.makeText(activity, "Warning: Failed To Load 'Severe Weather' Alerts!", Toast.LENGTH_SHORT).show();
			ex2.printStackTrace();
			activity.findViewById(R.id.nationalWarningsHolder).setVisibility(View.INVISIBLE);
		}
	}
	
	
	
	
	@Override
	public void show() {
		// layoutId must be set before super.show uses it. initPage must come after it, because
		// its findViewById calls need the new content view.
		layoutId = R.layout.national_radar;
		super.show();
		initPage();
	}
	
	
	/** Called after the map is created. */
	@Override
	public void onMapReady(GoogleMap gmap) {
		//STORE THE MAP OBJECT FOR USE ON THE PAGE SHOWN
		map = gmap;
		
		//IF THE MAP OBJECT IS NULL, DISPLAY ERROR MESSAGE
		if(gmap == null) {
			// The map field is already null here, and setupControls still runs below.
			MessageBoxDialog.showMessage("Google Maps Error", "We were not able to load Google Maps." +
					" If this problem keeps occurring, it may be because your device does not have Google Play Services" +
					"" + " installed. Please install Google Play Services from the Play Store.");
		} else {
			//IF WE DID GET A VALID MAPS OBJECT THEN ADD THE OVERLAYS.
			addOverlays(gmap);
			//SET THE MAPTYPE TO NORMAL
			try {
				gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			} catch(SecurityException ex) {
				LocationFinder.requestLocationPermission();
			}
			//MAY THROW IF THE LOCATION PERMISSION IS MISSING
			try {
				gmap.setMyLocationEnabled(true);
			} catch(SecurityException ex) {
				LocationFinder.requestLocationPermission();
			}
						
			//DEFAULT TO THE DEFAULT LOCATION UNLESS A CENTER WAS SAVED
			if(savedCenter == null) {
				// A saved center is shown closer, at zoom 7, than the default location at zoom 4.
				moveCamera(map, LocationFinder.defaultLatitude, LocationFinder.defaultLongitude, 4);
			} else {
				RadarUtils.logDebug("NationalPage: Settings Maps Center To: (" + savedCenter.latitude + ","
						+ savedCenter.longitude + ")", activity);
				moveCamera(map, savedCenter.latitude, savedCenter.longitude, 7);
			}

			//START PLAYING
			startAnimation();
			
			//SETUP CLICK LISTENER
			gmap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(final LatLng latlng) {
					RadarUtils.logDebug("mapclick", activity);
					// The lists change on the UI thread, so the hit test reads copies taken here.
					final ArrayList<LatLng[]> outlines = new ArrayList<LatLng[]>(warningOutlines);
					final ArrayList<Warning> alerts = new ArrayList<Warning>(warningAlerts);
					// The hit test runs off the UI thread; starting the detail screen is posted
					// back to it.
					new Thread(new Runnable() {
						public void run() {
							try {
								//STORE ALERT TYPE STRING HERE (BLANK = WARNING CLICK FAILED)
								String alertType = "";
								
								Warning w = null;
								// The first warning in list order that contains the tap wins, and
								// only its id is passed on as the URL extra.
								for(int i = 0; i < outlines.size(); i++) {
									LatLng[] outline = outlines.get(i);
									
									Warning warning = alerts.get(i);
									
									if(isInsidePolygon(outline, latlng)) {
										RadarUtils.logDebug("CLICKED", activity);
										alertType += warning.type;
										w = warning;
										break;
									}
								}
								
								if(!alertType.equals("")) {
									final Warning tappedWarning = w;
									activity.runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(activity, tappedWarning.event, Toast.LENGTH_SHORT).show();
											Intent i = new Intent(activity, SevereActivity.class);
											i.putExtra("URL", tappedWarning.id);
											activity.startActivity(i);
										}
									});
								}
							} catch(Exception ex) {
								RadarUtils.logDebug("EX: " + ex.toString(), activity);
								ex.printStackTrace();
							}
						}
					}).start();
				}
			});
		}
		
		
		
		//INIT CONTROLS
		setupControls(map);
		
		// Warnings and the review prompt are only requested when a network is available.
		if(RadarUtils.isNetworkAvailable(activity)) {
			//DISPLAY FIVE-STAR SCREEN MESSAGE IF THE RULES ARE MET
			ReviewDialog.showIfDue(activity);

			//LOAD THE WARNINGS
			loadWarnings();
		} else {
			MessageBoxDialog.showMessage("No Internet Connection",
					"It looks like you're not connected to a cellular or Wi-Fi network." +
							" Please do so in order to use the national radar maps.");
		}
		
		new WidgetUpdater(activity).updateAllWidgets(true);
	}
	
	/** Checks if the supplied geographic point is inside the supplied polygon. */
	public boolean isInsidePolygon(LatLng[] latLngPolygon, LatLng insideCheck) {
		// Even-odd test: each edge that spans the point's longitude and lies above the point
		// toggles the result. The polygon must be non-empty; its last vertex closes the ring.
		LatLng latLngPrev = latLngPolygon[latLngPolygon.length - 1];
		double lonPt = insideCheck.longitude;
		double latPt = insideCheck.latitude;

		boolean inside = false;
		for (LatLng latLng : latLngPolygon) {
			double lonA = latLngPrev.longitude;
			double lonB = latLng.longitude;
			double diff = lonB - lonA;
			//EDGE CROSSES THE ANTIMERIDIAN: SHIFT BOTH ENDS TO THE POINT'S SIDE
			if (Math.abs(diff) > 180) {
				// Example: an edge from 179 to -179 with the point at 179.5 becomes 179 to 181, so
				// diff is 2 instead of -358.
				if (lonPt > 0d) {
					while (lonA < 0d) {
						lonA += 360d;
					}
					while (lonB < 0d) {
						lonB += 360d;
					}
				} else {
					while (lonA > 0d) {
						lonA -= 360d;
					}
					while (lonB > 0d) {
						lonB -= 360d;
					}
				}
				diff = lonB - lonA;
			}

			// The half-open test counts a shared vertex for only one of its two edges. It can only
			// pass when diff is non-zero, so the division below never divides by zero.
			if ((lonA <= lonPt && lonB > lonPt) || (lonA >= lonPt && lonB < lonPt)) {
				double slope = (latLng.latitude - latLngPrev.latitude) / diff;
				double dLon = lonPt - lonA;

				// The edge is interpolated at lonPt and compared with latPt.
				if (latLngPrev.latitude + (slope * dLon) > latPt) {
					inside = !inside;
				}
			}

			latLngPrev = latLng;
		}

		return inside;
	}

	
	/**
	 * Only reached when the settings panel is being closed.
	 */
	private void maybeShowAd() {
		boolean enoughTimeSinceInstall = RadarUtils.getTimeSinceInstall(activity) >= 432000000;
		// 900000 ms is 15 minutes since RadarUtils.lastUpdateTime.
		boolean enoughUpdateAge = System.currentTimeMillis() - RadarUtils.lastUpdateTime >= 900000;
		boolean showAd = enoughTimeSinceInstall && enoughUpdateAge && !AppPrefs.isAdFree(activity);
		
		// An ad needs all three: enough time since install, the 15 minute gap, and
		// AppPrefs.isAdFree being false.
		if(showAd == true) {
			RadarUtils.logDebug("NationalPage: showing Advert.", activity);
			
			if (interstitialAd.isLoaded()) {
				RadarUtils.recordUpdateTime();
				RadarUtils.logDebug("Ad Shown!", activity);
				interstitialAd.show();
			} else {
				Log.d("WRW", "Failure to show the ad. It was not loaded, which is a bit of a surprise.");
			}
		} else RadarUtils.logRadar("Returning early and not showing ads!");
	}
	
	private void toggleSettings() {
		if(settingsView.getVisibility() == View.GONE) {
			settingsView.setVisibility(View.VISIBLE);
		} else {
			settingsView.setVisibility(View.GONE);
			maybeShowAd();
		}
	}
	
	private void setupAd() {
		adSetUp = true;
		interstitialAd = new InterstitialAd(MainActivity.currentActivity);
		  
		// Set the ad unit ID for the interstitial ad
		interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		  
		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
		RadarUtils.logDebug("Ad was set up, but NOT DISPLAYED.", activity);
		
		//AD LISTENER OBJECT THAT LOADS A NEW AD REQUEST WHEN CALLED
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitialAd.loadAd(adRequest);
			}
		});
	}
	
	private void startAnimation() {
		// Cancelling first keeps two timers from advancing frameIndex at once.
		if(animationTimer != null) {
			animationTimer.cancel();
		}
		animationTimer = new Timer();
		final Timer timer = animationTimer;
		TimerTask tick = new TimerTask() {
			public void run() {
				// The loop, and its timer's thread, end with the screen.
				if(activity.isDestroyed()) {
					timer.cancel();
					return;
				}
				//Make this happen on the ui thread.
				MainActivity.currentActivity.runOnUiThread(new Runnable() {
					public void run() {
						//SHOW THE CURRENT FRAME INDEX
						int safeIndex = clamp(frameIndex, 0, overlays.length - 1);
						for(int i = 0; i < overlays.length; i++) {
							overlays[i].setVisible(i == safeIndex);
						}

						//UPDATE THE FRAME AGE TEXT
						int age = (overlayCount + 1) * overlayStep - (safeIndex + 1) * overlayStep;
						// The age is 35 - (safeIndex + 1) * 5, the shown overlay's: index 2 gives
						// 20, index 0 gives 30, and index 5 gives 5, also during the pauses.
						age = clamp(age, 0, (overlayCount * overlayStep));
						TextView ageText = (TextView) activity.findViewById(R.id.ageBlock);
						ageText.setText( "Minutes Ago: " + age);


						//ADVANCE THE FRAME INDEX
						if(bounce == false) {
							frameIndex++;
							// Loop mode: after index 7 it jumps back to -2.
							if(frameIndex >= overlays.length + overshoot) {
								frameIndex = 0 - undershoot;
							}
						} else {
							frameIndex += reverse ? -1 : 1;

							// Bounce mode: going down, it turns below -2 and restarts at 0; going
							// up, it turns at 8 and restarts at 5.
							if(reverse && frameIndex < (0 - undershoot)) {
								reverse = !reverse;
								frameIndex = 0;
							}

							if(!reverse && frameIndex >= (overlays.length + overshoot)) {
								reverse = !reverse;
								frameIndex = overlays.length - 1;
							}
						}
					}
				});
			}
		};
		
		SeekBar slider = (SeekBar) activity.findViewById(R.id.nationalSpeedSlider);
		float progressRatio = 1f - (float)slider.getProgress() / (float)slider.getMax();
		// The period is in milliseconds, from 1000 with the slider at 0 down to 100 at its
		// maximum; at 60% it is 0.4 * 900 + 100 = 460.
		int periodMillis = (int) (progressRatio * 900f) + 100;
		
		// The first frame is shown after 250 ms.
		animationTimer.scheduleAtFixedRate(tick, 250, periodMillis);
	}
	
	boolean reverse = false;

}
