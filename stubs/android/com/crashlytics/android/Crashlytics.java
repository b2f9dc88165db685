// Stand-in for Crashlytics (the library is not served here): no crash is reported.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
