// Stand-in for Google Play services' Api, which names an API of Play services on a device.
package com.google.android.gms.common.api;

public final class Api {
}
