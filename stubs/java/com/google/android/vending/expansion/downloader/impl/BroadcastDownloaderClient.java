/*
 * Stand-in for the expansion downloader library's client side: once registered, it hears the
 * download's state and progress, which the downloader broadcasts in this app.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

public abstract class BroadcastDownloaderClient {
    static final String ACTION_STATE = "com.google.android.vending.expansion.downloader.STATE";
    static final String ACTION_PROGRESS = "com.google.android.vending.expansion.downloader.PROGRESS";

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_STATE.equals(intent.getAction())) {
                onDownloadStateChanged(intent.getIntExtra("state", 0));
            } else if (ACTION_PROGRESS.equals(intent.getAction())) {
                onDownloadProgress(new DownloadProgressInfo(intent.getLongExtra("total", 0),
                        intent.getLongExtra("progress", 0), intent.getLongExtra("remaining", 0),
                        intent.getFloatExtra("speed", 0)));
            }
        }
    };

    public abstract void onDownloadStateChanged(int newState);

    public abstract void onDownloadProgress(DownloadProgressInfo progress);

    public void register(Context context) {
        final IntentFilter filter = new IntentFilter(ACTION_STATE);
        filter.addAction(ACTION_PROGRESS);
        context.registerReceiver(receiver, filter);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(receiver);
    }
}
