// Stand-in for Google Maps' SupportMapFragment, which needs Play services on a device: its view is a plain FrameLayout.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    /** Answers on the main looper, never within the call (as the real one does), once the view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        } else {
            waiting.add(callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map.attach(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : waiting) {
            callback.onMapReady(map);
        }
        waiting.clear();
    }
}
