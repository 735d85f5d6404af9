/*
 * Drives the local radar tab: three chained spinners pick a state, then a city, then a product
 * type, and each city or type choice reloads the radar image through RadarViewer. The chosen site
 * is held in the public station field, which the spinner handlers and the button handlers all
 * read. Choosing a state rebuilds the city spinner, and choosing a city rebuilds the type spinner.
 * Showing the page also wires three buttons (widget settings, national view, refresh) and asks
 * WidgetUpdater to update every widget.
 */
package com.nortevia.radar.pages;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import com.nortevia.radar.MapTouchListener;
import com.nortevia.radar.R;
import com.nortevia.radar.RadarSite;
import com.nortevia.radar.RadarUtils;
import com.nortevia.radar.RadarViewer;
import com.nortevia.radar.activities.NationalActivity;
import com.nortevia.radar.activities.WidgetSettingsActivity;
import com.nortevia.radar.widget.WidgetUpdater;

import java.util.ArrayList;
import java.util.List;

public class RadarPage extends BasePage {
    /**
     * Currently selected site, null until a city is picked or setStation is called; a city change
     * replaces it but copies the old product onto the new site.
     */
    public RadarSite station = null;

    /**
     * Loads anything to do with the local view tab.
     */
    private void setup() {
        // The state spinner comes first because its selection is what builds the city spinner,
        // which in turn builds the type spinner.
        loadStates();
        setupButtons();
        new WidgetUpdater(activity).updateAllWidgets(true);
        RadarUtils.logDebug("RadarPage: setup()", activity);
    }

    private void loadStates() {
        final ArrayAdapter adapter = ArrayAdapter.createFromResource(activity,
                R.array.states, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner spinner = (Spinner) activity.findViewById(R.id.radarSpinner1);
        spinner.setAdapter(adapter);
        // Preselects the state whose text matches station.region, so a station set before show()
        // reopens on its own state.
        if (station != null)
            spinner.setSelection(adapter.getPosition(station.region));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is ignored, so the first entry of the states array never loads any
                // cities.
                if (position != 0) {
                    // Falls back to "NY" when the adapter item is null or the cast to CharSequence
                    // throws.
                    String c = "NY";
                    try {
                        CharSequence cs = (CharSequence) adapter.getItem(position);
                        if (cs == null) c = "NY";
                        else c = cs.toString();
                    } catch (Exception e) {
                    }
                    loadCities(c);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Ignore.
            }
        });
    }

    private void loadCities(String state) {
        List<CharSequence> l = RadarSite.getSiteNames(state);
        // The placeholder shifts every city down one place, so the site at index 0 of getSiteNames
        // appears at spinner position 1; the returned list must therefore accept inserts.
        l.add(0, "Select City...");
        final ArrayAdapter adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, l);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner spinner = (Spinner) activity.findViewById(R.id.radarSpinner2);
        spinner.setAdapter(adapter);
        if (station != null)
            spinner.setSelection(adapter.getPosition(station.name));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    final ImageView radar = (ImageView) activity.findViewById(R.id.radarImage2);
                    // Clears the previous site's image before the new site loads.
                    radar.setImageBitmap(null);
                    final String s = ((CharSequence) adapter.getItem(position)).toString();
                    RadarSite site = RadarSite.findByName(s);
                    if (site == null)
                        Log.d("[:ERR:]", "'site' was null. This is probably an issue.");
                    // Carries the chosen product type over to the new city, so switching from one
                    // city to another keeps the same product.
                    if (station != null)
                        site.product = station.product;
                    station = site;
                    // After loading, a fresh touch listener replaces the old one so the new image
                    // starts fitted to the screen rather than at the previous zoom.
                    RadarViewer.loadSite(site, true);
                    setupImageTouch();

                    // The type spinner is built only once a city is chosen, because its handler
                    // writes to station.product.
                    loadTypes();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void loadTypes() {
        final List<String> l = new ArrayList<>();
        l.add("Type...");
        l.add("Short Range");
        l.add("Long Range");
        l.add("Hourly Accumulation");
        l.add("Storm Total Accumulation");
        l.add("Composite Reflectivity");
        l.add("Base Velocity");
        l.add("Relative Velocity");
        final ArrayAdapter adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, l);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner spinner = (Spinner) activity.findViewById(R.id.typeSpinner);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    // Maps each list position to a product string in list order; for example
                    // picking "Long Range" at position 2 sets "N0Z" and then reloads the station
                    // with it.
                    if (position == 1)
                        station.product = "N0R";
                    else if (position == 2)
                        station.product = "N0Z";
                    else if (position == 3)
                        station.product = "N1P";
                    else if (position == 4)
                        station.product = "NTP";
                    else if (position == 5)
                        station.product = "NCR";
                    else if (position == 6)
                        station.product = "N0V";
                    else if (position == 7)
                        station.product = "N0S";
                    else {
                        // Any position above 7 only logs; the product stays as it was but the site
                        // is still reloaded below.
                        Log.d("[:ERR:]", "Position was not in the range from 0 " +
                                "through 7! Instead it was this: " + position);
                    }

                    RadarViewer.loadSite(station, true);
                    // Returning to the "Type..." placeholder lets the same type be picked again to
                    // force another load; the resulting position-0 callback is skipped by the
                    // guard above.
                    spinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setupButtons() {
        final Button b = (Button) activity.findViewById(R.id.widgetsButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, WidgetSettingsActivity.class);
                activity.startActivity(i);
            }
        });

        final ImageView b1 = (ImageView) activity.findViewById(R.id.nationalButton1);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, NationalActivity.class);
                // The station id is passed as the "RID" extra only when a station has been chosen.
                if (station != null)
                    i.putExtra("RID", station.id);
                activity.startActivity(i);
            }
        });

        final ImageView refresh = (ImageView) activity.findViewById(R.id.localRefreshButton);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps only reload when the refresh icon is fully opaque; any other alpha value
                // makes the button ignore clicks.
                if (refresh.getAlpha() == 1)
                    RadarViewer.loadSite(station, true);
            }
        });
    }

    private void setupImageTouch() {
        final ImageView radar = (ImageView) activity.findViewById(R.id.radarImage2);
        final MapTouchListener touchListener = new MapTouchListener();
        touchListener.fitToScreen();
        radar.setOnTouchListener(touchListener);
    }

    /**
     * Shows 'local' tab.
     */
    @Override
    public void show() {
        // layoutId is assigned before super.show(), and setup runs after it because it looks up
        // views in that layout.
        layoutId = R.layout.activity_main;
        super.show();
        setup();
    }

    /**
     * Set this before show so the spinners preselect this station.
     */
    public void setStation(RadarSite station) {
        this.station = station;
    }
}
