/*
 * Runs the app inside Robolectric for a set time and reports what it ends up showing. start()
 * reads the system properties app, seconds and extras to choose the target: a home-screen widget,
 * the launcher entry, or a named activity with typed extras. run() then idles the main looper in
 * 100 ms steps and builds each activity the app starts in its own package, so the field top holds
 * the newest one. After that, start() prints the visible texts and images, any open dialog, the
 * map fragment's state and the latest toast, and saves a PNG of the screen.
 */
package com.nortevia.radar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.TileOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start command (see README): the host's part of running the app under Robolectric. Not part
 * of the test suite (its name matches no test pattern); run with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * Holds the activity last built by startActivity. On the widget path it stays null unless the
     * app starts one of its own activities, which is why the map check tests it.
     */
    private Activity top;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This runs before anything is launched, so the first screen already sees the placed
        // location and the install time.
        prepareDevice(app);
        String what = System.getProperty("app", "launcher");
        // Sets the run time in seconds, 8 by default. run() turns it into seconds * 10 passes of
        // 100 ms, so 8 gives 80 passes.
        int seconds = Integer.getInteger("seconds", 8);
        View screen;
        if (what.equals("widget")) {
            AppWidgetManager manager = AppWidgetManager.getInstance(app);
            int id = shadowOf(manager).createWidget(Main.class, R.layout.widget_layout);
            run(app, seconds);
            screen = shadowOf(manager).getViewFor(id);
            // The widget view is never attached to a window, so it is measured and laid out at a
            // fixed 320 x 320 here. Without this its width and height would be 0, and createBitmap
            // below would throw.
            screen.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 320, 320);
            System.out.println("== Widget #" + id);
        } else {
            // app=launcher, the default, sends the launcher intent to MainActivity. Any other
            // value is taken as a simple class name in the activities package, for example
            // app=ForecastActivity.
            Intent intent = what.equals("launcher")
                    ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                            .setClassName(app, "com.nortevia.radar.activities.MainActivity")
                    : new Intent().setClassName(app, "com.nortevia.radar.activities." + what);
            // extras is a comma list of key=value pairs. A value of digits with an optional minus
            // becomes an int extra and any other value a string, so RID_LOCAL_RADAR=BUF,lat=42
            // gives one string and one int. An empty property splits to one empty item, which is
            // skipped. An item without = has no kv[1] and throws ArrayIndexOutOfBoundsException,
            // and digit strings too long for an int throw from parseInt.
            for (String extra : System.getProperty("extras", "").split(",")) {
                if (extra.isEmpty()) continue;
                String[] kv = extra.split("=", 2);
                if (kv[1].matches("-?\\d+")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                else intent.putExtra(kv[0], kv[1]);
            }
            startActivity(intent);
            run(app, seconds);
            // Takes the decor view of whatever activity is on top after the run, which may be one
            // the app started rather than the one launched.
            screen = top.getWindow().getDecorView();
            System.out.println("== Screen: " + top.getClass().getSimpleName());
        }
        printTexts(screen);
        // Prints only the newest dialog, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        // top is null on the widget path unless an activity was started, and findFragmentById
        // gives null on screens without R.id.map, which fails the instanceof test.
        if (top != null && top.getFragmentManager().findFragmentById(R.id.map) instanceof MapFragment) {
            printMap(((MapFragment) top.getFragmentManager().findFragmentById(R.id.map)));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== Last toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The screen is drawn into an ARGB_8888 bitmap and written as PNG, where the quality of
        // 100 has no effect. FileOutputStream throws if the target directory does not exist.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Saved target/screen.png");
    }

    /** A connected network (Robolectric's default), a last known location, installed now. */
    private static void prepareDevice(Application app) {
        JobTestSupport.placeDevice(app);
        JobTestSupport.installedDaysAgo(app, 0);
    }

    private void startActivity(Intent intent) throws ClassNotFoundException {
        // The class is loaded from the intent's component name, so every intent passed here needs
        // an explicit component. setup() takes the activity through create, start, resume and
        // visible.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        top = Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the main looper run, starting the app's own activities as the system would. */
    private void run(Application app, int seconds) throws Exception {
        // Each pass idles the main looper, then takes at most one started intent, first from the
        // application and then from top. Only intents for this app's package are built. Any other
        // intent, such as one to a store, is still taken from the queue and dropped without
        // printing.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null && top != null) next = shadowOf(top).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("-- started " + next.getComponent().getShortClassName() + " " + next.getExtras());
                startActivity(next);
            }
            // Sleeping in real time between passes lets the app's worker threads post to the
            // looper. Together, the passes make up roughly the requested run time.
            Thread.sleep(100);
        }
    }

    private static void printTexts(View view) {
        // Skips views that are INVISIBLE or GONE, together with everything under them.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        // Reports only bitmap images, by size; other drawables print nothing.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap image = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            if (image != null) System.out.println("ImageView: " + image.getWidth() + "x" + image.getHeight() + " image");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    private static void printMap(MapFragment fragment) {
        // Reads the recorded state of the fragment's map: camera target, zoom and map type, then
        // one line per tile overlay and one per polygon.
        System.out.println("== Map: camera " + fragment.map.camera.target + " zoom " + fragment.map.camera.zoom
                + ", type " + fragment.map.mapType);
        for (TileOverlay overlay : fragment.map.overlays) {
            // A removed overlay reads as removed whatever its visible flag says, and a tile is
            // reported by its byte count.
            System.out.println("overlay " + (overlay.removed ? "removed" : overlay.visible ? "shown" : "hidden")
                    + ", tile " + (overlay.tile == null ? "none" : overlay.tile.data.length + " bytes"));
        }
        for (Polygon polygon : fragment.map.polygons) {
            System.out.println("polygon of " + polygon.points.size() + " points, fill #"
                    + Integer.toHexString(polygon.fillColor) + ", z " + polygon.zIndex);
        }
    }
}
