// Stand-in for Google Play services' ResultCallback, whose results come from Play services on a device.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
