// Stand-in for Google Maps' GoogleMap, which needs Play services on a device: no map is drawn, each marker is a clickable TextView.
package com.google.android.gms.maps;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private FrameLayout view;

    GoogleMap() {
    }

    /** Shows the map, with the markers added so far, in the fragment's view. */
    void attach(FrameLayout view) {
        this.view = view;
        // Any click on the view reports the camera target, not the point that was clicked, because
        // nothing is drawn here to click on.
        view.setOnClickListener(v -> {
            if (mapClickListener != null) {
                mapClickListener.onMapClick(cameraPosition.target);
            }
        });
        for (Marker marker : markers) {
            show(marker);
        }
    }

    private void show(Marker marker) {
        TextView markerView = new TextView(view.getContext());
        markerView.setText(marker.getTitle());
        markerView.setOnClickListener(v -> {
            if (markerClickListener != null) {
                // The listener's boolean answer is ignored here; in the real map, returning false
                // lets the camera move to the marker and the marker's info window open.
                markerClickListener.onMarkerClick(marker);
            }
        });
        view.addView(markerView);
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** No my-location layer is drawn here. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        markers.add(marker);
        if (view != null) {
            show(marker);
        }
        return marker;
    }

    public void clear() {
        markers.clear();
        if (view != null) {
            view.removeAllViews();
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }
}
