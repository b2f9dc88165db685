// Stand-in for Google Maps' OnMapReadyCallback, part of the Play services maps library, which needs Play services on a device.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
