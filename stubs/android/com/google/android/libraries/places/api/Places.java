// Stand-in for the Places library's Places (a Google service, not served here): nothing needs setting up.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
    }
}
