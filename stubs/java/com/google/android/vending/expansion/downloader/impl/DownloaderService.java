/*
 * Stand-in for the expansion downloader library's download service. Before a download the
 * library asks the licence server where the file is; that server always refuses here, so every
 * download ends in the unlicensed state, told to the app's client by broadcast.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

public final class DownloaderService {
    private static final String TAG = "LVLDL";

    /** The download needs the licence check first; 0 would mean no download is needed. */
    public static final int LVL_CHECK_REQUIRED = 1;

    private DownloaderService() {
    }

    public static int startDownloadServiceIfRequired(Context context, String applicationSource, PendingIntent notificationClient,
                                                     byte[] salt, String publicKey) throws PackageManager.NameNotFoundException {
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        checkLicenceAndDownload(context);
        return LVL_CHECK_REQUIRED;
    }

    static void checkLicenceAndDownload(Context context) {
        sendState(context, IDownloaderClient.STATE_FETCHING_URL);
        Log.w(TAG, "licence server refused: not licensed");
        sendState(context, IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    static void sendState(Context context, int state) {
        context.sendBroadcast(new Intent(BroadcastDownloaderClient.ACTION_STATE).setPackage(context.getPackageName()).putExtra("state", state));
    }
}
