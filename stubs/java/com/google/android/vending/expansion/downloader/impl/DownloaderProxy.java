/*
 * Stand-in for the expansion downloader library's link to its download service: while connected,
 * pause, continue and abort requests reach the download, which answers with its new state.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.content.Context;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

public class DownloaderProxy {
    private final Context context;
    private boolean connected;

    public DownloaderProxy(Context context) {
        this.context = context;
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public void requestPauseDownload() {
        if (connected) {
            DownloaderService.sendState(context, IDownloaderClient.STATE_PAUSED_BY_REQUEST);
        }
    }

    public void requestContinueDownload() {
        if (connected) {
            DownloaderService.checkLicenceAndDownload(context);
        }
    }

    public void requestAbortDownload() {
        if (connected) {
            DownloaderService.sendState(context, IDownloaderClient.STATE_FAILED_CANCELED);
        }
    }
}
