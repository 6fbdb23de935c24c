/*
 * Tracks network connectivity and passes each change to native code through onNetworkStateChanged,
 * always on the render thread. A broadcast receiver for the connectivity action is registered on
 * the main activity at construction and on resume. It is unregistered on pause and on destroy. A
 * flag guarded by this object's lock keeps each registration paired with its unregistration. On
 * resume the current state is also sent once, because broadcasts during the pause were not
 * received.
 */
package com.bravador.dinhunter.managers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkStateManager extends ManagerBase {
    /**
     * A single receiver instance, so unregisterReceiver is given the same object that was
     * registered.
     */
    private NetworkStateReceiver mNetworkStateReceiver = new NetworkStateReceiver();
    private IntentFilter intentFilter = new IntentFilter();

    /**
     * True between a successful registerReceiver and the next unregister attempt, and read and
     * written only in the synchronized methods.
     */
    private boolean receiverRegistered;

    public NetworkStateManager (final Managers managers) {
        super(managers);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // If the activity is null here, nothing is registered until the next resume.
        tryRegisterReceiver();
    }

    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Null intents and broadcasts without extras are ignored.
            if (intent == null || intent.getExtras() == null) {
                return;
            }

            final String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // The connection state is read when the runnable runs on the render thread, not at
                // broadcast time.
                mManagers.queueOnRenderThread(new Runnable() {
                    @Override
                    public void run() {
                        onNetworkStateChanged(getCurrentConnectionState());
                    }
                });
            }
        }
    }

    @Override
    public void mainActivityOnDestroy() {
        super.mainActivityOnDestroy();

        tryUnregisterReceiver();
    }

    @Override
    public void mainActivityOnPause() {
        super.mainActivityOnPause();

        tryUnregisterReceiver();
    }

    @Override
    public void mainActivityOnResume() {
        super.mainActivityOnResume();

        // Queued before the receiver is registered, so native code gets the current state even if
        // no broadcast follows.
        mManagers.queueOnRenderThread(new Runnable() {
            @Override
            public void run() {
                onNetworkStateChanged(getCurrentConnectionState());
            }
        });

        tryRegisterReceiver();
    }

    private NetworkInfo getCurrentNetworkInfo() {
        if (mManagers == null) {
            return null;
        }

        final Activity activity = mManagers.getMainActivity();
        if (activity == null) {
            return null;
        }

        final ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no registry, activity or service, and
        // getCurrentConnectionState treats null as disconnected.
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }

    private synchronized void tryRegisterReceiver() {
        if (receiverRegistered) {
            return;
        }

        final Activity activity = mManagers.getMainActivity();
        if (activity == null) {
            return;
        }

        activity.registerReceiver(mNetworkStateReceiver, intentFilter);
        receiverRegistered = true;
    }

    private synchronized void tryUnregisterReceiver() {
        if (!receiverRegistered) {
            return;
        }

        final Activity activity = mManagers.getMainActivity();
        if (activity == null) {
            return;
        }

        // Failures are logged to Crashlytics and printed, not rethrown. The finally block clears
        // the flag in every case, so a later register can still proceed.
        try {
            activity.unregisterReceiver(mNetworkStateReceiver);
        } catch (final Throwable throwable) {
            CrashlyticsManager.logException(throwable);
            throwable.printStackTrace();
        } finally {
            receiverRegistered = false;
        }
    }

    private boolean getCurrentConnectionState() {
        final NetworkInfo networkInfo = getCurrentNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Implemented in native code, it receives true only when an active network exists and reports
     * itself connected.
     */
    public native void onNetworkStateChanged(boolean isConnected);
}
