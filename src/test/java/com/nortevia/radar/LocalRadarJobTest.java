package com.nortevia.radar;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nortevia.radar.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/** Jobs 11 and 12: the local radar (MainActivity with "RID_LOCAL_RADAR") and the radar-unavailable dialog. */
@RunWith(RobolectricTestRunner.class)
public class LocalRadarJobTest extends JobTestSupport {

    private MainActivity a;
    private final List<String> statuses = new ArrayList<>();

    @After
    public void stopLoop() {
        if (RadarViewer.timer != null) RadarViewer.timer.cancel();
        RadarViewer.timer = new Timer(true);
    }

    private void open(String rid) {
        a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("RID_LOCAL_RADAR", rid)).setup().get();
        status().addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(Editable s) { statuses.add(s.toString()); }
        });
    }

    private TextView status() { return a.findViewById(R.id.radarStatus); }

    @Test
    public void probe() throws Exception {
        open("BUF");
        System.out.println("PROBE after setup: " + status().getText() + " sp2=" + ((Spinner) a.findViewById(R.id.radarSpinner2)).getSelectedItem());
        waitFor("loop", () -> status().getText().toString().startsWith("At: "));
        System.out.println("PROBE statuses " + statuses);
        ImageView pause = a.findViewById(R.id.localPauseButton1);
        System.out.println("PROBE drawable " + pause.getDrawable() + " " + org.robolectric.Shadows.shadowOf(pause.getDrawable()).getCreatedFromResId() + " play=" + R.drawable.btn_play);
        try { pause.performClick(); } catch (Exception e) { System.out.println("PROBE pause " + e); }
        System.out.println("PROBE timer " + RadarViewer.timer);
        try { a.findViewById(R.id.localRefreshButton).performClick(); } catch (Exception e) { System.out.println("PROBE refresh " + e); e.printStackTrace(System.out); }
        System.out.println("PROBE refresh ok");
    }
}
