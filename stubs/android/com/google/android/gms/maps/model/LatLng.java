// Stand-in for Google Maps' LatLng, part of the Play services maps library, which needs Play services on a device.
package com.google.android.gms.maps.model;

import java.io.Serializable;

public final class LatLng implements Serializable {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
