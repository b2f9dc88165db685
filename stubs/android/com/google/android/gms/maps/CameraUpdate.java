// Stand-in for Google Maps' CameraUpdate, part of the Play services maps library, which needs Play services on a device.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
