package com.nortevia.radar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.nortevia.radar.activities.MainActivity;
import com.nortevia.radar.activities.NationalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launcherOpensNationalMap() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NationalActivity.class.getName(), next.getComponent().getClassName());
        NationalActivity nat = Robolectric.buildActivity(NationalActivity.class, next).setup().get();
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        assertNotNull(nat.findViewById(R.id.nationalSpeedSlider));
        com.google.android.gms.maps.MapFragment f = (com.google.android.gms.maps.MapFragment) nat.getFragmentManager().findFragmentById(R.id.map);
        System.out.println("overlays " + f.map.overlays.size());
        for (com.google.android.gms.maps.model.TileOverlay o : f.map.overlays) System.out.println("tile " + (o.tile == null ? null : o.tile.data.length));
        System.out.println("polygons " + f.map.polygons.size());
        System.out.println("age " + ((android.widget.TextView) nat.findViewById(R.id.ageBlock)).getText());
    }
}
