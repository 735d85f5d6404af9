/*
 * Runs the widgets screen: it lists each home-screen widget id with the name of its saved
 * location, opens the picker for a tapped widget, and offers buttons to create, update or go back.
 * show() registers the page with RadarUtils, inflates the layout and then calls initViews, which
 * creates widgetManager before loadWidgetList first reads it. The list is rebuilt on the UI thread
 * from widgetManager's ids, keeping widgetIds in the same order as the rows so a tapped row maps
 * back to its widget id. refresh() and onLocationChanged() rebuild the list again and may be
 * called from other threads.
 */
package com.nortevia.radar.pages;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.nortevia.radar.R;
import com.nortevia.radar.RadarUtils;
import com.nortevia.radar.activities.WidgetPickerActivity;
import com.nortevia.radar.widget.MapCache;
import com.nortevia.radar.widget.RadarCache;
import com.nortevia.radar.widget.SavedLocation;
import com.nortevia.radar.widget.WidgetUpdater;

import java.io.IOException;
import java.util.ArrayList;

public class WidgetsPage extends BasePage {
    /**
     * The list view and the parallel id list are reassigned on every loadWidgetList call.
     */
    ListView widgetList;
    ArrayList<Integer> widgetIds;
    WidgetUpdater widgetManager;
    public boolean loading = false;

    private void initViews() {
        Toast.makeText(activity, "Loading Image [2]...", Toast.LENGTH_SHORT).show();
        final ImageView iw = (ImageView) activity.findViewById(R.id.test_iv);
        try {
            MapCache mc = new MapCache(activity);
            // Any failure while loading or showing this bitmap is reported with a toast and does
            // not stop the rest of initViews; an IOException is also logged.
            Bitmap b = mc.loadBitmap(2, 4, 5, 6);
            iw.setImageBitmap(b);
        } catch (IOException e) {
            RadarUtils.logDebug(e.getMessage(), activity);
            e.printStackTrace();
            Toast.makeText(activity, "IOException", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(activity, "General Exception", Toast.LENGTH_SHORT).show();
        }
        final Button b = (Button) activity.findViewById(R.id.newButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(activity);
                dialog.setContentView(R.layout.widget_guide_layout);
                dialog.setTitle("Create Widget");
                dialog.show();
                // Opening the create dialog also clears the RadarCache.
                new RadarCache(activity).clear();

                final Button hs = (Button) dialog.findViewById(R.id.homeScreenButton);
                hs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        // The home intent with NEW_TASK sends the user out to the launcher's home
                        // screen.
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(homeIntent);
                    }
                });

            }
        });
        // BACK BUTTON.
        final Button db = (Button) activity.findViewById(R.id.widgetsBackButtonInBlueBar);
        db.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        // UPDATE BUTTON.
        final Button ub = (Button) activity.findViewById(R.id.updateWidgetsButton);
        ub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading frame stays visible until refresh() hides it.
                activity.findViewById(R.id.widgetsLoadingFrame).setVisibility(View.VISIBLE);
                WidgetUpdater u = new WidgetUpdater(activity);
                u.setListener(new WidgetUpdater.WidgetUpdateListener() {
                });
                u.updateAllWidgets(true);
            }
        });
        widgetManager = new WidgetUpdater(activity);
        // widgetManager has to exist before loadWidgetList runs, since the list's ids and location
        // strings all come from it.
        widgetManager.updateAllWidgets(true);
        loadWidgetList();
    }

    @Override
    public void show() {
        layoutId = R.layout.widgets_page;
        // Stores this page in the static RadarUtils.listener field, so code holding that field can
        // reach this instance.
        RadarUtils.listener = this;
        super.show();
        initViews();
    }

    /** Called from a worker thread after a widget was pushed: hides the Update button's loading frame and reloads the list. */
    public void refresh() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.widgetsLoadingFrame).setVisibility(View.GONE);
            }
        });
        // loadWidgetList posts its own work to the UI thread, so it can safely be called here
        // outside runOnUiThread.
        loadWidgetList();
    }

    /** Called before a widget's new location is saved. */
    public void onLocationChanged() {
        loadWidgetList();
    }

    public void onWidgetClicked(int id) {
        String s = new WidgetUpdater(activity).getWidgetInfo(id);
        openWidgetPicker(id, s);
    }

    public void openWidgetPicker(int id, String widgetInfo) {
        RadarUtils.logDebug("CLICKED ID#: " + id, activity);
        Intent i = new Intent(activity, WidgetPickerActivity.class);
        // Only the widget id travels to the picker, as the "WID" extra; the widgetInfo argument is
        // not placed in the intent.
        i.putExtra("WID", id);
        activity.startActivity(i);
    }

    public void loadWidgetList() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    widgetList = (ListView) activity.findViewById(R.id.widgetsList);
                    // widgetIds is filled in step with strings, so row i always shows the location
                    // of widgetIds.get(i); with ids {12, 40} where 40 has no stored info, tapping
                    // row 1 opens the picker for 40, which shows "Location Unset (New Widget)".
                    widgetIds = new ArrayList<>();
                    int[] ids = widgetManager.getWidgetIds();
                    Log.d("WEATHER_WIDGET_TAG", "WidgetsPage: WIDGET ID COUNT=" + ids.length);
                    ArrayList<String> strings = new ArrayList<>();
                    for (int id : ids) {
                        String elem = widgetManager.getWidgetInfo(id);
                        SavedLocation lo;
                        if (elem != null) {
                            // A widget with stored info shows the name parsed from it; one with no
                            // info gets the unset placeholder text.
                            lo = SavedLocation.parse(elem);
                            RadarUtils.logDebug("WidgetsPage ID #:" + id, null);
                            elem = lo.name; // Replace the stored string with just the location's name here.
                        } else {
                            elem = "Location Unset (New Widget)";
                        }
                        strings.add(elem);
                        widgetIds.add(id);
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                            android.R.layout.simple_list_item_1, strings);
                    widgetList.setAdapter(adapter);

                    widgetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            int widgetId = widgetIds.get(position);
                            onWidgetClicked(widgetId);
                        }
                    });
                    Log.v("WEATHER_WIDGET_TAG", "WidgetsPage: updated successfully.");
                } catch (Exception e) {
                    Log.e("WEATHER_WIDGET_TAG", "WidgetsPage: Failed To Update Widgets", e);
                }
            }
        });
    }
}
