/*
 * Refreshes the app's home-screen radar widgets. refreshWidget checks whether LooperActivity is
 * animating the same widget, converts legacy saved settings, pushes a loading state through
 * prepWidget, and then runs updateWidget on a new thread. Each widget's settings live in one
 * private preferences file as a serialized SavedLocation under WIDGET_<id>, and any error text is
 * kept under WIDGET_<id>_ERROR. updateWidget either draws a map for a saved location or, for an
 * unset widget, saves the last GPS fix and calls refreshWidget again. One RemoteViews object
 * carries the prepared state from the calling thread into the update thread, and error paths push
 * it through onError.
 */
package com.nortevia.radar.widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.nortevia.radar.Main;
import com.nortevia.radar.R;
import com.nortevia.radar.RadarUtils;
import com.nortevia.radar.GeoPoint;
import com.nortevia.radar.RadarSite;
import com.nortevia.radar.activities.ErrorActivity;
import com.nortevia.radar.activities.LooperActivity;
import com.nortevia.radar.activities.MainActivity;
import com.nortevia.radar.activities.RetryActivity;
import com.nortevia.radar.activities.WidgetPickerActivity;
import com.nortevia.radar.util.AppPrefs;
import com.nortevia.radar.util.BitmapCropper;
import com.nortevia.radar.util.LocationFinder;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds a Context and the AppWidgetManager obtained from it. An instance is not tied to one
 * widget, so every widget method takes the widget ID as a parameter.
 */
public class WidgetUpdater {


    /**
     * The pattern gives month/day and 12-hour time, for example 3/7 4:05 PM. Locale.US keeps the
     * month digits and the AM/PM marker the same whatever the device language is.
     */
    private DateFormat dateFormat = new SimpleDateFormat("M/d h:mm a", Locale.US);

    private WidgetUpdateListener listener;

    /**
     * This is obtained once in the constructor and used for every push and for listing the placed
     * widget IDs.
     */
    private AppWidgetManager appWidgetManager;

    /**
     * This is set by an activity that intends to close upon completion
     * of the widget update process.
     */
    public Activity activity = null;

    /**
     * Constructor
     */
    public WidgetUpdater(Context context){
        // This lifts StrictMode checks for the thread that runs the constructor only, so network
        // or disk work on that thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The stored context is used for preferences, intents, system services and debug logging
        // in every method.
        this.context = context;
        this.appWidgetManager = AppWidgetManager.getInstance(this.context);
    }

    /**
     * Stores the message under the widget's _ERROR key, then shows the error panel and hides both
     * loading indicators before pushing the views. A failed push is only logged, so callers cannot
     * tell that the widget did not change.
     */
    private void onError(int widgetID, RemoteViews remoteViews, String errorMsg) {
        saveErrorMessage(widgetID, errorMsg);


        RadarUtils.logDebug("!!! WidgetUpdater OnError Called For ID: " + widgetID, context);
        remoteViews.setViewVisibility(R.id.widgetErrorPanel, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widgetSpinner, View.GONE);
        remoteViews.setViewVisibility(R.id.widgetUpdateLoading, View.GONE);
        try {
            // updateAppWidget replaces the widget's whole view set with this RemoteViews, so every
            // view the error display needs must already be set on it.
            appWidgetManager.updateAppWidget(widgetID, remoteViews);
        } catch (Exception e) {
            RadarUtils.logDebug("!!! WidgetUpdater.onError ID " + widgetID + ": appWidgetManager.updateAppWidget FAILED: " + e.getMessage(), context);
        }
    }

    /** Gets The Saved Info Of A Widget */
    public String getWidgetInfo(int widgetID){
        // Returns null when nothing has been saved for this widget. updateWidget treats null as an
        // unset widget, and upgradeLegacyWidgets skips it.
        String key = widgetKey(widgetID);
        return getPreference(key);
    }

    /** Gets A Preference With A Certain Key */
    @SuppressWarnings("SameParameterValue")
    public String getPreference(String key){
        // Every key shares this one private file, and savePreference writes to the same file name,
        // so reads and writes stay consistent.
        SharedPreferences prefs = context.getSharedPreferences("com.nortevia.radar", Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    /**
     * Instructs Remote Views to Display The Main Progress Panel
     * @param widgetID ID of widget
     * @param remoteViews RemoteView object the widget uses
     */
    public void prepWidget(int widgetID, RemoteViews remoteViews){

        // Builds the full loading state and pushes it at once, so the widget shows progress before
        // the slow update runs on another thread.
        Date now = new Date();
        String nowStr;
        // One formatter serves every widget's update thread, and it is not thread-safe.
        synchronized (dateFormat) { nowStr = dateFormat.format(now); }

        RadarUtils.logDebug("*** WidgetUpdater: Called PrepWidget " + widgetID + ". Time: " + nowStr, context);
        remoteViews.setViewVisibility(R.id.widgetErrorPanel, View.GONE);
        // updateWidget replaces this default text only when it hits a socket timeout. Every other
        // failure shows this text.
        remoteViews.setTextViewText(R.id.widgetErrorPanelText, "Download\nFailed."); // CAN BE OVER-RIDDEN BY ACTUAL ENDPOINT
        remoteViews.setViewVisibility(R.id.widgetUnsetText, View.GONE);
        remoteViews.setViewVisibility(R.id.widgetUpdateLoading, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widgetSettingsBtn, View.VISIBLE);
        // The play button stays hidden until updateWidget has set a bitmap, and only then does it
        // become visible again.
        remoteViews.setViewVisibility(R.id.widgetPlayButton, View.GONE);
        remoteViews.setTextViewText(R.id.widgetProg, "0% Complete");
        remoteViews.setViewVisibility(R.id.widgetLoopLoading, View.GONE);
        remoteViews.setImageViewResource(R.id.widgetPlayButton, R.drawable.btn_play_shadow);
        remoteViews.setTextViewText(R.id.widgetUpdateLoadingText, "Updating...");
        // The background follows the saved layer. Layer 1 gives the light image, layer 2 the
        // satellite image, and any other value, such as 0, keeps widget_bg. Both the radar image
        // and the panel get the same background.
        String info = getWidgetInfo(widgetID);
        if (info != null){
            SavedLocation savedLocation = SavedLocation.parse(info);
            int resID = R.drawable.widget_bg;
            if (savedLocation.layer == 1)
                resID = R.drawable.widget_bg_light;
            else if (savedLocation.layer == 2)
                resID = R.drawable.widget_bg_sat;
            remoteViews.setInt(R.id.radarImage2, "setBackgroundResource", resID);
            remoteViews.setInt(R.id.widgetBgPanel, "setBackgroundResource", resID);
        }
        remoteViews.setTextViewText(R.id.radarStatus, "Update Started " + nowStr);
        // Passing 0 for isLooping makes the play button launch LooperActivity instead of the retry
        // activity.
        setClickIntents(widgetID, remoteViews, 0, context);

        try {
            // A failed push is logged but not retried. The update thread still runs afterwards and
            // pushes again.
            appWidgetManager.updateAppWidget(widgetID, remoteViews);
            RadarUtils.logDebug("*** WidgetUpdater: PrepWidget Complete.", context);
        } catch (Exception e) {
            RadarUtils.logDebug("*** WidgetUpdater.prepWidget ID " + widgetID + ": appWidgetManager.updateAppWidget FAILED: " + e.getMessage(), context);
        }
    }

    /**
     * The context is set once in the constructor and read by almost every method.
     */
    private Context context;

    /**
     * Sets Click Intents In Remote Views Object Before Processing.
     * @param context Context you should provide.
     */
    public void setClickIntents(int widgetID, RemoteViews remoteViews, int isLooping, Context context){

        // Each target activity receives the widget ID in the WID extra and starts in a new,
        // cleared task, so a tap never stacks onto an existing task of the app.
        final Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.putExtra("WID", widgetID);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        final Intent pickerIntent = new Intent(context, WidgetPickerActivity.class);
        pickerIntent.putExtra("WID", widgetID);
        pickerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


        final Intent retryIntent = new Intent(context, RetryActivity.class);
        retryIntent.putExtra("WID", widgetID);
        retryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        retryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        final Intent looperIntent = new Intent(context, LooperActivity.class);
        looperIntent.putExtra("WID", widgetID);
        // The looper reads the pause extra as the isLooping value passed in here: 0 from
        // prepWidget.
        looperIntent.putExtra("pause", isLooping);
        looperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        looperIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);



        final Intent errorIntent = new Intent(context, ErrorActivity.class);
        errorIntent.putExtra("WID", widgetID);
        errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


        // With FLAG_UPDATE_CURRENT, a later call that matches an existing PendingIntent replaces
        // its extras. A changed pause value therefore reaches LooperActivity instead of the stale
        // one.
        final int updateIf = PendingIntent.FLAG_UPDATE_CURRENT;




        // The request code is the widget ID, and the five intents differ by target class. Each
        // widget and each kind of button therefore gets its own PendingIntent instead of sharing
        // one.
        PendingIntent openMain = PendingIntent.getActivity(context, widgetID, mainIntent, updateIf);
        PendingIntent openPicker = PendingIntent.getActivity(context, widgetID, pickerIntent, updateIf);
        PendingIntent openRetry = PendingIntent.getActivity(context, widgetID, retryIntent, updateIf);
        PendingIntent openLooper = PendingIntent.getActivity(context, widgetID, looperIntent, updateIf);
        PendingIntent openError = PendingIntent.getActivity(context, widgetID, errorIntent, updateIf);

        //Setup Normal Layer
        remoteViews.setOnClickPendingIntent(R.id.radarImage2, openMain);
        remoteViews.setOnClickPendingIntent(R.id.widgetSettingsBtn, openPicker);
        // The retry button and the loop cancel button share the same retry PendingIntent.
        remoteViews.setOnClickPendingIntent(R.id.widgetRetryButton, openRetry);
        remoteViews.setOnClickPendingIntent(R.id.widgetLoopCancel, openRetry);
        // When isLooping is 1, the play button acts as retry. Any other value makes it start the
        // looper.
        if (isLooping == 1)
            remoteViews.setOnClickPendingIntent(R.id.widgetPlayButton, openRetry);
        else
            remoteViews.setOnClickPendingIntent(R.id.widgetPlayButton, openLooper);
        remoteViews.setOnClickPendingIntent(R.id.widgetErrorButton, openError);

    }


    /** Refreshes updates and sets everything up for a widget to refresh. */
    public void refreshWidget(final int widgetID, final boolean abortLooper) {
        // LooperActivity.instance is a static reference, non-null while a looper exists. Only a
        // looper animating this same widget ID affects the refresh.
        LooperActivity looper = LooperActivity.instance;
        if (looper != null){
            if (looper.widgetId == widgetID){
                // A plain refresh (abortLooper false) is dropped so it does not overwrite the
                // running loop. With abortLooper true, the looper is aborted and the refresh goes
                // ahead.
                if (!abortLooper){
                    Log.e("WEATHER_RADAR_TAG", "WidgetUpdater: Aborting Update For ID #" + widgetID + " Because This Widget Is Looping via LooperActivity.");
                    return;
                }
                Log.d("WEATHER_RADAR_TAG", "WidgetUpdater: Aborting Looper Activity For ID # " + widgetID);
                looper.abort(false);
            }
        }

        // This runs before prepWidget so that legacy entries are already converted when prepWidget
        // and updateWidget call SavedLocation.parse. It scans every placed widget, not only this
        // one.
        upgradeLegacyWidgets();

        String packageName = context.getPackageName();
        // Each refresh uses a fresh RemoteViews that prepWidget fills on the calling thread and
        // updateWidget then finishes on the worker thread.
        final RemoteViews remoteViews = new RemoteViews(packageName, R.layout.widget_layout);

        prepWidget(widgetID, remoteViews);
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The optional activity is closed after the update whatever the result was,
                // including the error and unset outcomes.
                updateWidget(widgetID, remoteViews);
                if (activity != null)
                    activity.finish();

            }
        };
        // The thread is not joined or tracked, so refreshes for several widgets can overlap. This
        // is why the shared dateFormat is accessed under a lock.
        final Thread thread = new Thread(runnable);
        thread.start();
    }


    /** Sets the widget update listener. */
    public void setListener(WidgetUpdateListener listener){
        this.listener = listener;
    }

    /**
     * Updates All Widgets.
     * @param abortLooper Set this to true if you want the widget to stop any looping in progress
     */
    public void updateAllWidgets(boolean abortLooper) {
        Date now = new Date();
        // This local formatter uses the default locale and serves only this log line, so it needs
        // no lock.
        DateFormat df = DateFormat.getDateTimeInstance();
        String stamp = df.format(now);
        Log.v("WIDGET_LOG", "~~~ WidgetUpdater: Called UpdateAllWidgets at " + stamp);

        // Each ID gets its own refreshWidget call and thread. The legacy scan repeats once per
        // widget, but entries converted on the first pass contain '|' and are skipped afterwards.
        int[] ids = getWidgetIds();
        for (int id : ids) {
            refreshWidget(id, abortLooper);
        }
    }

    /**
     * Returns true if the save was successful.
     * @param info Widget Info to save
     * @param widgetID ID to save the info under
     */
    public boolean saveWidgetInfo(int widgetID, String info){
        String key = widgetKey(widgetID);
        // The return value is savePreference's result: true unless building or queueing the edit
        // threw.
        return savePreference(key, info);
    }

    /**
     * Returns true if it was a success.
     */
    public boolean savePreference(String key, String value) {
        // apply() writes to disk asynchronously. A true result therefore means the edit was queued
        // without an exception, not that the disk write succeeded.
        try {
            SharedPreferences prefs = context.getSharedPreferences("com.nortevia.radar", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Exception e){
            Log.e("WIDGET_TAG", "### [:HEY:] Widget oddity when saving key <" + key + "> --> value <" + value + ">.  " + e.toString());
            return false;
        }
        return true;
    }

    private static String widgetKey(int id){
        // For example, ID 17 gives WIDGET_17, and the error key built from it is WIDGET_17_ERROR.
        return "WIDGET_" + id;
    }

    /**
     * Obtains the IDs of all placed widgets.
     */
    public final int[] getWidgetIds() {
        // The IDs are those of placed widgets whose provider is the Main class. An empty array
        // makes updateAllWidgets and upgradeLegacyWidgets do nothing.
        ComponentName cn = new ComponentName(context, Main.class);
        return appWidgetManager.getAppWidgetIds(cn);
    }

    /**
     * Gets the error message associated with widgetID.
     * @param widgetID ID of widget.
     * @return Error message or null
     */
    public String getErrorMessage(final int widgetID) {
        String key = widgetKey(widgetID);
        // This must build the same key as saveErrorMessage, or stored messages would not be found.
        key += "_ERROR";
        return getPreference(key);
    }

    /**
     * Treats any saved info without '|' as a legacy radar site ID. It rewrites that entry as a
     * SavedLocation at the site's position, using the same defaults as a newly located widget (6,
     * 0, 1, 1).
     */
    public void upgradeLegacyWidgets(){ // <---- LEGACY
        final int[] ids = getWidgetIds();
        for (int id : ids){
            String info = getWidgetInfo(id);
            if (info == null)
                continue;
            if (info.contains("|"))
                continue; // This widget is not legacy.
            try {
                Log.d("WEATHER_RADAR_TAG", "Widget #" + id + " with info '" + info + "' is legacy. Fixing. Setting Ad-Free To True");
                RadarSite site;
                String output;
                try {
                    // If getLocation throws NullPointerException, the widget falls back to
                    // LocationFinder's default latitude and longitude.
                    site = RadarSite.findById(info);
                    GeoPoint geoPoint;
                    try {
                        geoPoint = site.getLocation();
                    } catch (NullPointerException ex){
                        Log.e("WEATHER_RADAR_TAG", "[:HEY:] Widget #" + id + " was unable to get latitude / longitude: " + ex.toString());
                        geoPoint = new GeoPoint(LocationFinder.defaultLatitude, LocationFinder.defaultLongitude);
                    }
                    SavedLocation savedLocation = new SavedLocation(geoPoint.latitude, geoPoint.longitude, site.name, 6, 0, 1, 1);
                    output = savedLocation.serialize();
                } catch (Exception ex){
                    Log.e("WEATHER_RADAR_TAG", "[:HEY:] Widget #" + id + " encountered oddity when saving a string.");
                    // Any failure while building the new string skips this widget and leaves its
                    // old info in place, so the next scan tries it again.
                    continue;
                }
                saveWidgetInfo(id, output);
                Log.d("WEATHER_RADAR_TAG", "Widget #" + id + " upgraded. Old: " + site.id + ", New: " + getWidgetInfo(id));
                // This marks the app ad-free once any legacy widget has been converted, and it
                // repeats for each converted widget.
                AppPrefs.setAdFree(true, context);
            } catch (NullPointerException ex){
                Log.e("WEATHER_RADAR_TAG", "Widget #" + id + ": null encountered: " + ex.toString());
            } catch (Exception ignored){
                Log.e("WEATHER_RADAR_TAG", "Widget #" + id + ": FAILED TO UPGRADE LEGACY WIDGET!!!!");
            }
        }
    }

    /**
     * Updates Widget In Accordance With Certain Widget Setup. Updates The RemoteViews Passed To Update Method.
     * @param widgetID This Is The ID Of The Widget.
     */
    @SuppressWarnings({"DeprecatedIsStillUsed", "SameParameterValue"})
    public boolean updateWidget(final int widgetID, final RemoteViews remoteViews){

        Date date = new Date();
        String dateStr;
        synchronized (dateFormat) { dateStr = dateFormat.format(date); }

        try {
            Log.d("WEATHER_RADAR_TAG", "### WidgetUpdater: Called UpdateWidget " + widgetID + ". Time: " + dateStr);
            // This replaces prepWidget's "Update Started" text with the time of this update.
            remoteViews.setTextViewText(R.id.radarStatus, dateStr);

		    /* Get Items From Shared Preferences */
            String info = getWidgetInfo(widgetID);


            //Does this widget have info? If so, it's initialized. If not, it's un-initialized
            if (info != null){
                try {
                    SavedLocation loc = SavedLocation.parse(info);

                    RadarUtils.logDebug("### UpdateWidget " + widgetID + ": Info: " + loc.serialize(), context);
                    RadarUtils.logDebug("### UpdateWidget " + widgetID + ": Starting Image Download.", context);

                    // Composes the map from the saved coordinates, zoom, layer and alpha. A null
                    // bitmap is treated as an invalid download.
                    Bitmap bitmap = WidgetMap.composeMap(loc.latitude, loc.longitude, loc.zoom, 5, loc.layer, loc.alpha, context);

                    RadarUtils.logDebug("### UpdateWidget " + widgetID + ": BMP NULL? '" + (bitmap == null) + "'", context);

                    if (bitmap == null) {
                        Log.e("WEATHER_RADAR_TAG", "### UpdateWidget " + widgetID + ": Image downloaded from the image server previous at radar-images.example was invalid. Calling onError().");
                        onError(widgetID, remoteViews, "Error 1123: The image downloaded via 'getWidgetMap' appears to not be a valid image.");
                        return true;
                    }

                    // The window manager supplies the default display, whose width becomes the
                    // crop size.
                    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Display display;

                    try {
                        display = windowManager.getDefaultDisplay();
                    } catch (NullPointerException ex){
                        Log.e("WEATHER_RADAR_TAG", "### Irregularity in 'getDefaultDisplay': " + ex.toString());
                        display = null;
                    }

                    // Crop the image to a square as wide as the display
                    int size = display.getWidth();
                    remoteViews.setImageViewBitmap(R.id.radarImage2, BitmapCropper.crop(bitmap, size, size));
                    // The play button appears only when a cropped bitmap has been set. prepWidget
                    // hid it.
                    remoteViews.setViewVisibility(R.id.widgetPlayButton, View.VISIBLE);
                } catch (SocketTimeoutException ex){
                    // SocketTimeoutException is an IOException, so this catch must stay above the
                    // IOException catch. Otherwise timeouts would get the general connection
                    // message.
                    Log.e("WEATHER_RADAR_TAG", "### UpdateWidget " + widgetID + ": SocketTimeoutException Thrown While Downloading Image. (Most Likely Website Too Slow) Calling onError().");
                    ex.printStackTrace();
                    // Set before onError so the same push carries this text instead of the
                    // prepWidget default.
                    remoteViews.setTextViewText(R.id.widgetErrorPanelText, "TEMPORARILY\nDown.");
                    onError(widgetID, remoteViews, "Your weather radar could not be downloaded because the website that provides our radar is TEMPORARILY down. Unfortunately, this is OUT OF OUR CONTROL, and the only thing to do is try again in a few hours. (We'd also love it you don't give us a bad review, since there's really nothing we can do.) If the problem persists longer than one day, please email the developer!");
                    return true;
                } catch (IOException ex){
                    Log.e("WEATHER_RADAR_TAG", "### UpdateWidget " + widgetID + ": IOException Thrown While Downloading Image. (Most Likely No Network Connection) Calling onError().");
                    ex.printStackTrace();
                    onError(widgetID, remoteViews, "Your weather radar could not be downloaded because we could not connect to the web site. Please make sure you are connected to the internet. If the problem persists, we may be experiencing technical difficulties, and you should try again in a few hours.");
                    return true;
                } catch (Exception ex){
                    // Any other failure, such as a parse error or a crop failure, stores the
                    // exception's text as the error message.
                    Log.e("WEATHER_RADAR_TAG", "### UpdateWidget " + widgetID + ": Exception Thrown While Handling Initialized Widget. Calling onError().");
                    ex.printStackTrace();
                    onError(widgetID, remoteViews, ex.toString());
                    return true;
                }
            }
            else {
                try {

                    Log.d("WEATHER_RADAR_TAG", "### UpdateWidget " + widgetID + ": Uninitialized Widget. Finding Location...");

                    // Only a last known location is used, and only when isGpsEnabled returns true.
                    // Otherwise loc stays null and the unset text is shown.
                    LocationFinder myLocationUtil = new LocationFinder(context);
                    Location loc = null;

                    if (myLocationUtil.isGpsEnabled()) {
                        loc = myLocationUtil.getLastLocation();
                    }

                    if (loc == null) {
                        Log.e("WEATHER_RADAR_TAG", "### UpdateWidget " + widgetID + ": Failed To Find Location, Showing Unset Text.");

                        // The settings button stays visible from prepWidget, so tapping still
                        // opens the picker where a location can be chosen.
                        remoteViews.setViewVisibility(R.id.widgetUnsetText, View.VISIBLE);
                        remoteViews.setTextViewText(R.id.widgetUnsetText, "TAP TO\nCHOOSE\nLOCATION");
                        remoteViews.setViewVisibility(R.id.widgetSpinner, View.GONE);
                        remoteViews.setViewVisibility(R.id.widgetUpdateLoading, View.GONE);
                        appWidgetManager.updateAppWidget(widgetID, remoteViews);
                        return true;
                    } else {
                        Address address = myLocationUtil.getAddress(loc);
                        String addressStr = myLocationUtil.getDisplayName(address, loc);
                        // The defaults 6, 0, 1, 1 match those in upgradeLegacyWidgets, so located
                        // and converted widgets start alike.
                        SavedLocation savedLocation = new SavedLocation(loc.getLatitude(), loc.getLongitude(), addressStr, 6, 0, 1, 1);
                        String savedLocationString = savedLocation.serialize();
                        saveWidgetInfo(widgetID, savedLocationString);
                        Log.d("WEATHER_RADAR_TAG", "### Found Recent Location. Re-Updating. (Info: " + getWidgetInfo(widgetID) +  " )");
                        // refreshWidget pushes a fresh loading state and starts another thread.
                        // That thread finds saved info and draws the map. This call then continues
                        // to the final push below with its own RemoteViews.
                        refreshWidget(widgetID, false);
                    }
                }
                catch (Exception ex){
                    Log.e("WEATHER_RADAR_TAG", "### UpdateWidget " + widgetID + " Exception While Handling Uninitialized Widget. Calling onError().");
                    this.onError(widgetID, remoteViews, ex.toString());
                    ex.printStackTrace();
                    return true;
                }
            }
            // Loading indicators are hidden only on the paths that reach this push. Error paths
            // hide them in onError.
            remoteViews.setViewVisibility(R.id.widgetSpinner, View.GONE);
            remoteViews.setViewVisibility(R.id.widgetUpdateLoading, View.GONE);
            try {
                appWidgetManager.updateAppWidget(widgetID, remoteViews);
                Log.v("WIDGET_TAG", "WIDGET_UPDATED");
            } catch (RuntimeException ex) {
                RadarUtils.logDebug("### WidgetUpdater.updateWidget ID " + widgetID + ": appWidgetManager.updateAppWidget FAILED: " + ex.getMessage(), context);
                ex.printStackTrace();
                return true;
            }

        } catch (Exception e){
            // This catches anything the inner handlers let through, including a failed push in the
            // unset branch, and shows it as an error.
            RadarUtils.logDebug("### UpdateWidget " + widgetID + " General Exception in UpdateWidget Method. Calling onError().", context);
            e.printStackTrace();
            onError(widgetID, remoteViews, e.toString());
            return true;
        }

        try {
            // RadarUtils.listener is a static hook that is refreshed only after a successful push.
            // Its exceptions are swallowed so they cannot change the return value.
            if (RadarUtils.listener != null){
                RadarUtils.logDebug("### WidgetUpdater.updateWidget ID " + widgetID + ": Trying To Refresh Current Widgets Page.", context);
                RadarUtils.listener.refresh();
            }
        } catch (Exception ignored){}

        return false;
    }


    /**
     * Saves error message in prefs in certain key
     */
    @SuppressWarnings("ReturnValueIgnored")
    public boolean saveErrorMessage(int widgetID, String message) {
        // This uses the same key scheme as getErrorMessage. onError calls this method before it
        // changes any view.
        String key = widgetKey(widgetID);
        key += "_ERROR";

        return savePreference(key, message);
    }

    /**
     * Listener for widget events.
     */
    @SuppressWarnings("UnusedDeclaration")
    public interface WidgetUpdateListener {
    }

}
