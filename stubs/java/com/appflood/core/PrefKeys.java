/* Stand-in for AppFlood's internal holder of the context the SDK was started with. */
package com.appflood.core;

import android.content.Context;

public final class PrefKeys {
    public static Context context;

    private PrefKeys() {
    }
}
