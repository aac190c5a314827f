// Stand-in for the Fabric SDK's Kit type (crash reporting host), which is not available from
// any registry. A plain stand-in: it does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
