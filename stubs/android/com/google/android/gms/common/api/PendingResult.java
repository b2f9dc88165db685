// Stand-in for Google Play services' PendingResult, which waits on Play services on a device: here the result is known.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** The callback is called on the main thread, after the caller's code has run, as on a device. */
    public void setResultCallback(ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
