package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (not served here): with() starts each kit it is given, once per process.
 */
public class Fabric {
    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                kit.onStart(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            }
        }
        return singleton;
    }
}
