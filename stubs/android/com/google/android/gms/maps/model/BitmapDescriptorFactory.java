// Stand-in for Google Maps' BitmapDescriptorFactory, part of the Play services maps library: here no icon is drawn.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor();
    }
}
