/*
 * Stand-in for Fabric's kit host: with() starts the given kits once, isInitialized() tells whether
 * that happened. Nothing leaves this device.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private static boolean initialized;

    private Fabric() {
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart(context);
        }
        initialized = true;
        Log.i("Fabric", "initialized with " + kits.length + " kit(s)");
    }

    /** A service that Fabric starts. */
    public abstract static class Kit {
        protected abstract void onStart(Context context);
    }
}
