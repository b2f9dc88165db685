// Stand-in for Google Play services' OnCompleteListener, whose tasks need Play services on a device.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
