// Stand-in for the Places library's Place (a Google service, not served here): a name and its LatLng.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public final class Place implements Serializable {
    private final String name;
    private final LatLng latLng;

    public Place(String name, LatLng latLng) {
        this.name = name;
        this.latLng = latLng;
    }

    public String getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public enum Field {
        LAT_LNG, NAME
    }
}
