/*
 * Stand-in for the Chartboost ad SDK. There is no ad network here, so nothing is ever cached:
 * each cache or show request that the delegate allows ends in its failure callback, on the main
 * thread, as the SDK reports a failed load.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class Chartboost {
    private static final String TAG = "Chartboost";
    private static final String DEFAULT_LOCATION = "Default";
    private static Chartboost shared;

    private ChartboostDelegate delegate;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Chartboost() {
    }

    public static synchronized Chartboost sharedChartboost() {
        if (shared == null) {
            shared = new Chartboost();
        }
        return shared;
    }

    public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
        this.delegate = delegate;
    }

    public void cacheInterstitial() {
        cacheInterstitial(DEFAULT_LOCATION);
    }

    public void cacheInterstitial(final String location) {
        if (delegate != null && delegate.shouldRequestInterstitial(location)) {
            failInterstitial(location);
        }
    }

    public void showInterstitial() {
        showInterstitial(DEFAULT_LOCATION);
    }

    /** Nothing is cached, so the show loads the ad first, and that load fails. */
    public void showInterstitial(final String location) {
        failInterstitial(location);
    }

    private void failInterstitial(final String location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "no ad network: interstitial for '" + location + "' failed to load");
                if (delegate != null) {
                    delegate.didFailToLoadInterstitial(location);
                }
            }
        });
    }

    public void cacheMoreApps() {
        if (delegate != null && delegate.shouldRequestMoreApps()) {
            failMoreApps();
        }
    }

    public void showMoreApps() {
        failMoreApps();
    }

    private void failMoreApps() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "no ad network: more apps failed to load");
                if (delegate != null) {
                    delegate.didFailToLoadMoreApps();
                }
            }
        });
    }
}
