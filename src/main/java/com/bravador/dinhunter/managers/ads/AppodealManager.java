/*
 * Bridges the Appodeal ad SDK to native game code: init starts the SDK on the UI thread and
 * registers this object for interstitial and rewarded-video callbacks, and those callbacks are
 * forwarded to native methods by queuing them on the render thread. The volatile mInitialized flag
 * gates every callback, both show requests and resume handling. It is set only after
 * Appodeal.initialize returns without throwing, and cleared in mainActivityOnDestroy, where
 * callbacks are detached before the SDK is destroyed. The expected order is construct, then init
 * once the main activity exists, then showInterstitial or showRewardedVideo.
 */
package com.bravador.dinhunter.managers.ads;

import android.util.Log;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.bravador.dinhunter.DinHunterAndroid;
import com.bravador.dinhunter.EditionConstants;
import com.bravador.dinhunter.managers.CrashlyticsManager;
import com.bravador.dinhunter.managers.ManagerBase;
import com.bravador.dinhunter.managers.Managers;

public final class AppodealManager extends ManagerBase implements EditionConstants, RewardedVideoCallbacks, InterstitialCallbacks {

    private final static String LOG_TAG = AppodealManager.class.getSimpleName();

    /**
     * Volatile because the task queued by init writes it on the UI thread outside this object's
     * lock, and callers on other threads must see that write.
     */
    private volatile boolean mInitialized;

    public AppodealManager(final Managers managers) {
        super(managers);
    }

    @Override
    synchronized public void mainActivityOnResume() {
        super.mainActivityOnResume();

        // Before init has succeeded there is no SDK session to resume, so the call does nothing.
        if (mInitialized) {
            final DinHunterAndroid mainActivity = mManagers.getMainActivity();
            if (mainActivity == null) {
                return;
            }
            // Same ad-type mask as in initialize and destroy, so resume covers exactly the formats
            // that were started.
            Appodeal.onResume(mainActivity, Appodeal.INTERSTITIAL | Appodeal.REWARDED_VIDEO);
        }
    }

    @Override
    synchronized public void mainActivityOnDestroy() {
        super.mainActivityOnDestroy();

        if (mInitialized) {
            // Cleared first, so any callback that was waiting on this lock, or that arrives later,
            // sees false and forwards nothing to native code.
            mInitialized = false;
            // отключим колбеки
            Appodeal.setInterstitialCallbacks(null);
            Appodeal.setRewardedVideoCallbacks(null);
            Appodeal.setRequestCallbacks(null);

            // Called after all three callback slots are set to null, so teardown events are not
            // routed back into this manager.
            Appodeal.destroy(Appodeal.INTERSTITIAL | Appodeal.REWARDED_VIDEO);
        }
    }

    /**
     * The native hooks are static, so native code receives events without a Java instance; each is
     * called only from a task on the render thread.
     */
    private static native void nativeOnInterstitialLoaded(boolean isPrecache);

    @Override
    synchronized public void onInterstitialLoaded(final boolean isPrecache) {
        // Pattern for every forwarded callback: the SDK calls in on its own thread, and the event
        // is queued so the native method runs on the render thread; nothing is queued before init
        // succeeds or after destroy.
        if (mInitialized && (mManagers != null)) {
            mManagers.queueOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "onInterstitialLoaded");
                    nativeOnInterstitialLoaded(isPrecache);
                }
            });
        }
    }

    private static native void nativeOnInterstitialFailedToLoad();
    @Override
    synchronized public void onInterstitialFailedToLoad() {
        if (mInitialized && (mManagers != null)) {
            mManagers.queueOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "onInterstitialFailedToLoad");
                    nativeOnInterstitialFailedToLoad();
                }
            });
        }
    }

    private static native void nativeOnInterstitialShown();
    @Override
    synchronized public void onInterstitialShown() {
        if (mInitialized && (mManagers != null)) {
            mManagers.queueOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "onInterstitialShown");
                    nativeOnInterstitialShown();
                }
            });
        }
    }

    private static native void nativeOnInterstitialClicked();
    @Override
    synchronized public void onInterstitialClicked() {
        if (mInitialized && (mManagers != null)) {
            mManagers.queueOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "onInterstitialClicked");
                    nativeOnInterstitialClicked();
                }
            });
        }
    }

    private static native void nativeOnInterstitialClosed();
    @Override
    synchronized public void onInterstitialClosed() {
        if (mInitialized && (mManagers != null)) {
            mManagers.queueOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "onInterstitialClosed");
                    nativeOnInterstitialClosed();
                }
            });
        }
    }

    /**
     * Expiry is only logged; native code gets no notification for it.
     */
    @Override
    synchronized public void onInterstitialExpired() {
        if (mInitialized && (mManagers != null)) {
            Log.d(LOG_TAG, "onInterstitialExpired");
        }
    }

    private static native void nativeOnRewardedVideoLoaded(boolean isPrecache);

    @Override
    synchronized public void onRewardedVideoLoaded(final boolean isPrecache) {
        if (mInitialized && (mManagers != null)) {
            mManagers.queueOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "onRewardedVideoLoaded");
                    nativeOnRewardedVideoLoaded(isPrecache);
                }
            });
        }
    }

    private static native void nativeOnRewardedVideoFailedToLoad();
    @Override
    synchronized public void onRewardedVideoFailedToLoad() {
        if (mInitialized && (mManagers != null)) {
            mManagers.queueOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "onRewardedVideoFailedToLoad");
                    nativeOnRewardedVideoFailedToLoad();
                }
            });
        }
    }

    private static native void nativeOnRewardedVideoShown();
    @Override
    synchronized public void onRewardedVideoShown() {
        if (mInitialized && (mManagers != null)) {
            mManagers.queueOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "onRewardedVideoShown");
                    nativeOnRewardedVideoShown();
                }
            });
        }
    }

    private static native void nativeOnRewardedVideoFinished(double amount, final String name);

    @Override
    synchronized public void onRewardedVideoFinished(final double amount, final String name) {
        if (mInitialized && (mManagers != null)) {
            mManagers.queueOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "onRewardedVideoFinished");
                    // A null reward name becomes an empty string, so the native side always
                    // receives a non-null string.
                    nativeOnRewardedVideoFinished(amount, name != null ? name : "");
                }
            });
        }
    }

    private static native void nativeOnRewardedVideoClosed(boolean finished);

    @Override
    synchronized public void onRewardedVideoClosed(final boolean finished) {
        if (mInitialized && (mManagers != null)) {
            mManagers.queueOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "onRewardedVideoClosed");
                    // The SDK's finished flag is passed on unchanged.
                    nativeOnRewardedVideoClosed(finished);
                }
            });
        }
    }

    @Override
    synchronized public void onRewardedVideoExpired() {
        if (mInitialized && (mManagers != null)) {
            Log.d(LOG_TAG, "onRewardedVideoExpired");
        }
    }

    /**
     * Only logged, like the expiry callbacks; no native hook exists for it.
     */
    @Override
    public void onRewardedVideoClicked() {
        if (mInitialized && (mManagers != null)) {
            Log.d(LOG_TAG, "onRewardedVideoClicked");
        }
    }

    /**
     * Repeat calls after success are ignored with a warning. The flag is set later on the UI
     * thread, so a second call made before that task runs queues a second task, which finds the
     * flag set and does nothing.
     */
    synchronized public void init(final boolean isGDPRConsentAvailable) {
        if (mInitialized) {
            Log.w(LOG_TAG, "init: Double initialization attempt!");
            return;
        }

        // Without managers there is no UI thread to post the start-up work to.
        if (mManagers == null) {
            Log.e(LOG_TAG, "init: mManagers is null!");
            return;
        }

        mManagers.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mInitialized) {
                    return;
                }
                try {
                    Log.i(LOG_TAG, "init: Starting Appodeal...");
                    // Both permission checks are turned off before the SDK is initialized.
                    Appodeal.disableLocationPermissionCheck();
                    Appodeal.disableWriteExternalStoragePermissionCheck();

                    // Callbacks are registered before initialize, so events raised as soon as the
                    // SDK starts are delivered to this manager.
                    Appodeal.setInterstitialCallbacks(AppodealManager.this);
                    Appodeal.setRewardedVideoCallbacks(AppodealManager.this);

                    // Starts interstitials and rewarded video only, and passes the caller's GDPR
                    // consent flag through unchanged.
                    Appodeal.initialize(mManagers.getMainActivity(), "YOUR_APPODEAL_APP_KEY", Appodeal.INTERSTITIAL | Appodeal.REWARDED_VIDEO, isGDPRConsentAvailable);

                    // Reached only if initialize does not throw; on an exception the flag stays
                    // false, so a later init call can try again.
                    mInitialized = true;
                    Log.i(LOG_TAG, "init: Appodeal started");
                } catch (final Exception exception) {
                    Log.e(LOG_TAG, "init: " + exception.getLocalizedMessage());
                    exception.printStackTrace();
                    CrashlyticsManager.logException(exception);
                }
            }
        });
    }

    synchronized public void showRewardedVideo(final String placement) {
        Log.d(LOG_TAG, String.format("showRewardedVideo (placement: '%s')", placement));

        // Before init has succeeded the request is dropped with only a log entry; unlike the
        // unavailable case below, native code is not notified.
        if (!mInitialized || (mManagers == null)) {
            Log.e(LOG_TAG, "showRewardedVideo: Appodeal is not initialized!");
            return;
        }

        mManagers.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, String.format("showRewardedVideo[R] (placement: '%s')", placement));

                final DinHunterAndroid mainActivity = mManagers.getMainActivity();
                // All three checks must pass: an activity exists, a rewarded video is loaded, and
                // the SDK allows showing it for this placement.
                if ((mainActivity != null) && Appodeal.isLoaded(Appodeal.REWARDED_VIDEO) && Appodeal.canShow(Appodeal.REWARDED_VIDEO, placement)) {
                    Appodeal.show(mainActivity, Appodeal.REWARDED_VIDEO, placement);
                } else {
                    Log.w(LOG_TAG, String.format("showRewardedVideo[R] (placement: '%s'). Canceled - not available or cannot show!", placement));
                    // A video that cannot be shown is reported through the same failed-to-load
                    // hook used by the SDK callback, so native code handles both cases one way.
                    mManagers.queueOnRenderThread(new Runnable() {
                        @Override
                        public void run() {
                            nativeOnRewardedVideoFailedToLoad();
                        }
                    });
                }
            }
        });
    }

    synchronized public void showInterstitial(final String placement) {
        Log.d(LOG_TAG, String.format("showInterstitial (placement: '%s')", placement));

        if (!mInitialized || (mManagers == null)) {
            Log.e(LOG_TAG, "showInterstitial: Appodeal not initialized!");
            return;
        }

        mManagers.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, String.format("showInterstitial[R] (placement: '%s')", placement));
                final DinHunterAndroid mainActivity = mManagers.getMainActivity();
                if (mainActivity == null) {
                    return;
                }

                // Without window focus the interstitial is skipped with only a warning, and native
                // code is not told.
                if (!mainActivity.hasWindowFocus()) {
                    Log.w(LOG_TAG, "Main activity window doesn't has focus! Skipping Interstitial show request!");
                    return;
                }

                // No loaded or canShow check is made here; the outcome reaches native code only
                // through the SDK's interstitial callbacks.
                Appodeal.show(mainActivity, Appodeal.INTERSTITIAL, placement);
            }
        });
    }
}
