/*
 * Stand-in for the Appodeal ad SDK. There is no ad network here, so no ad ever loads: after
 * initialize, each requested ad type reports that it failed to load through its callbacks, on the
 * main thread, as the SDK does when its requests fail; isLoaded and canShow answer false and show
 * shows nothing.
 */
package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class Appodeal {
    private static final String TAG = "Appodeal";

    public static final int INTERSTITIAL = 3;
    public static final int REWARDED_VIDEO = 128;

    private static InterstitialCallbacks interstitialCallbacks;
    private static RewardedVideoCallbacks rewardedVideoCallbacks;
    private static int activeAdTypes;

    private Appodeal() {
    }

    public static void disableLocationPermissionCheck() {
    }

    public static void disableWriteExternalStoragePermissionCheck() {
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        rewardedVideoCallbacks = callbacks;
    }

    public static void setRequestCallbacks(Object callbacks) {
    }

    public static void initialize(Activity activity, String appKey, int adTypes, boolean consent) {
        activeAdTypes = adTypes;
        Log.i(TAG, "initialize: ad types " + adTypes + ", consent " + consent);
        requestAds(adTypes);
    }

    public static void onResume(Activity activity, int adTypes) {
        requestAds(adTypes & activeAdTypes);
    }

    public static void destroy(int adTypes) {
        activeAdTypes &= ~adTypes;
    }

    /** Asks the network for ads of the given types; with no network, each request fails. */
    private static void requestAds(final int adTypes) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "no ad network: ads of types " + adTypes + " failed to load");
                if ((adTypes & INTERSTITIAL) == INTERSTITIAL && interstitialCallbacks != null) {
                    interstitialCallbacks.onInterstitialFailedToLoad();
                }
                if ((adTypes & REWARDED_VIDEO) == REWARDED_VIDEO && rewardedVideoCallbacks != null) {
                    rewardedVideoCallbacks.onRewardedVideoFailedToLoad();
                }
            }
        });
    }

    public static boolean isLoaded(int adType) {
        return false;
    }

    public static boolean canShow(int adType, String placement) {
        return false;
    }

    public static boolean show(Activity activity, int adType, String placement) {
        Log.w(TAG, "show: no ad of type " + adType + " is loaded for placement " + placement);
        return false;
    }
}
