// Stand-in for the Fabric SDK entry point (crash reporting host), which is not available from
// any registry. A plain stand-in: it starts no kit and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
