// Stand-in for Google Maps' BitmapDescriptor, part of the Play services maps library: here no icon is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
