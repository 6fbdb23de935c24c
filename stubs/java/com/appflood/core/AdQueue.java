/*
 * Stand-in for AppFlood's queue of promotion items waiting to be shown. refill asks the
 * notification server for more; that server can't be reached here, so the queue only holds what
 * was put in it.
 */
package com.appflood.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class AdQueue {
    private static AdQueue instance;

    public final List<Object> items = new ArrayList<>();
    public boolean limitReached;

    private AdQueue() {
    }

    public static synchronized AdQueue getInstance() {
        if (instance == null) {
            instance = new AdQueue();
        }
        return instance;
    }

    public void refill() {
        Log.d("AppFlood", "refill: notification server " + ApiEndpoints.notificationUrl + " can't be reached");
    }
}
