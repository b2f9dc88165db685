// Stand-in for Google Play services' FusedLocationProviderClient, which needs Play services on a device: here LocationManager answers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER};
    private final Context context;

    public FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** The first last known location of the gps, network and fused providers, or null when none has one. */
    public Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) {
                return new Task<>(location);
            }
        }
        return new Task<>(null);
    }
}
