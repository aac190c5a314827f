// Stand-in for the Crashlytics kit (crash reporting service), which is not available from any
// registry. A plain stand-in: it reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
