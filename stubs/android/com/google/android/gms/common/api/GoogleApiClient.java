// Stand-in for Google Play services' GoogleApiClient, which connects to Play services on a device.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    private final Context context;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** There is nothing to connect to here. */
    public void connect() {
    }

    public void disconnect() {
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
