// Stand-in for Fabric (the Fabric SDK is not served here): there is nothing to set up.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
