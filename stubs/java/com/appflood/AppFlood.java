/*
 * Stand-in for the AppFlood promotion SDK's entry point. Its server can't be reached here, so the
 * SDK never connects and no full-screen ad ever shows; initialize does what the SDK does on the
 * device itself: it reads the screen, keeps the context and starts the notification service.
 */
package com.appflood;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.appflood.core.PrefKeys;
import com.appflood.util.DeviceInfo;

public final class AppFlood {
    private static final String TAG = "AppFlood";

    public static final int NOTIFICATION_STYLE_TEXT = 1;

    private static boolean connected;

    private AppFlood() {
    }

    public static void initialize(Context context, String appId, String appKey, int adType) {
        PrefKeys.context = context.getApplicationContext();
        DeviceInfo.read(context);
        Log.i(TAG, "initialize: ad type " + adType + "; the AppFlood server can't be reached");
        context.startService(new Intent(context, AFNotificationService.class));
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void showFullScreen(Activity activity) {
        Log.w(TAG, "showFullScreen: not connected, no ad to show");
    }
}
