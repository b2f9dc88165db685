// Stand-in for Google Play services' Task, which needs Play services on a device: here it is made complete.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public TResult getResult() {
        return result;
    }

    /** The listener is called on the main thread, after the caller's code has run, as on a device. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
