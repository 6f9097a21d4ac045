// Stand-in for Fabric (io.fabric.sdk.android), not the real SDK: nothing to start.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
