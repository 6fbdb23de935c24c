/*
 * A singleton that stores the context from its first getInstance call. Its event methods all have
 * empty bodies, so calling them has no effect.
 */
package com.bravador.dinhunter.managers.analytics;

import android.content.Context;

public class AppsFlyerManager {

    private static final String APPS_FLYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    private static AppsFlyerManager instance;

    private Context mContext;

    private AppsFlyerManager(Context c) {
        mContext = c;
    }

    public static AppsFlyerManager getInstance(Context c) {
        if (instance == null) {
            instance = new AppsFlyerManager(c);
        }
        return instance;
    }

    public void initializeAnalytics() {
    }

    public void sendDefaultEvent(String category, String action, String value) {
    }

    public void sendScreenEvent(String name) {
    }

    public void sendAppLaunch() {
    }
}
