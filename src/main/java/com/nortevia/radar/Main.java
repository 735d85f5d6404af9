/*
 * Handles the widget update broadcast: it stores the context and widget ids in shared statics,
 * then has a WidgetUpdater upgrade legacy widgets and refresh every widget.
 */
package com.nortevia.radar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.nortevia.radar.widget.WidgetUpdater;

public class Main extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Set first so RadarSite can open assets through this context when no activity is open.
        RadarSite.appContext = context;
        RadarUtils.widgetIds = appWidgetIds;
        RadarUtils.logDebug("ONUPDATE", context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        WidgetUpdater widgetUpdater = new WidgetUpdater(context);
        widgetUpdater.upgradeLegacyWidgets();
        widgetUpdater.updateAllWidgets(false);
    }
}
