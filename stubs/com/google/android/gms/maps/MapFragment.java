/** Stand-in for the Google Maps Android API's MapFragment (not available here): a plain coloured view; hands out one GoogleMap stand-in. */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    public GoogleMap map;

    public MapFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFD6DEE6);
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback cb) {
        if (map == null) map = new GoogleMap();
        final GoogleMap m = map;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                cb.onMapReady(m);
            }
        });
    }
}
