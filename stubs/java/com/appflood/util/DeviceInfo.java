/* Stand-in for AppFlood's record of the device it runs on. */
package com.appflood.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public final class DeviceInfo {
    public static int sdkVersion = Build.VERSION.SDK_INT;
    public static int screenWidth;
    public static int screenHeight;

    private DeviceInfo() {
    }

    public static void read(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }
}
