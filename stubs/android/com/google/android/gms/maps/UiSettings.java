// Stand-in for Google Maps' UiSettings, part of the Play services maps library: here no controls are drawn.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
