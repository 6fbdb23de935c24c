/*
 * Stand-in for the Tapjoy offers SDK. Tapjoy's server can't be reached here: the connection is
 * kept with its user id, and videos and the offer wall never load.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public final class TapjoyConnect {
    private static final String TAG = "Tapjoy";
    private static TapjoyConnect instance;

    private String userId;

    private TapjoyConnect() {
    }

    public static synchronized void requestTapjoyConnect(Context context, String appId, String secretKey) {
        instance = new TapjoyConnect();
        Log.i(TAG, "connect requested for app " + appId);
    }

    public static synchronized TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void cacheVideos() {
        Log.w(TAG, "cacheVideos: server can't be reached, no videos cached");
    }

    public void setUserID(String userId) {
        this.userId = userId;
        Log.i(TAG, "user id: " + userId);
    }

    public void showOffersWithCurrencyID(String currencyId, boolean enableCurrencySelector) {
        Log.w(TAG, "showOffers for user " + userId + ", currency " + currencyId + ": server can't be reached, no offers to show");
    }
}
