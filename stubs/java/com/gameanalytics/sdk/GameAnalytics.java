/*
 * Stand-in for the GameAnalytics SDK. There is no collector here: the set-up is kept, and each
 * event is written to this device's log under the tag "GameAnalytics", once the SDK is
 * initialized, as the SDK would queue it for sending.
 */
package com.gameanalytics.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

public final class GameAnalytics {
    private static final String TAG = "GameAnalytics";
    private static boolean initialized;
    private static boolean infoLog;
    private static boolean verboseLog;
    private static String build;
    private static String[] currencies = new String[0];
    private static String[] itemTypes = new String[0];

    private GameAnalytics() {
    }

    /**
     * The flag is stored but never read, so it changes no logging here, unlike the SDK.
     */
    public static void setEnabledInfoLog(boolean enabled) {
        infoLog = enabled;
    }

    public static void setEnabledVerboseLog(boolean enabled) {
        verboseLog = enabled;
    }

    public static void configureBuild(String buildName) {
        build = buildName;
    }

    public static void configureAvailableResourceCurrencies(String... values) {
        currencies = values;
    }

    public static void configureAvailableResourceItemTypes(String... values) {
        itemTypes = values;
    }

    public static void initializeWithGameKey(Activity activity, String gameKey, String secretKey) {
        initialized = true;
        Log.i(TAG, "initialized: build " + build + ", currencies " + Arrays.toString(currencies)
                + ", item types " + Arrays.toString(itemTypes) + ", game key " + gameKey);
    }

    private static void event(String what) {
        if (initialized) {
            Log.i(TAG, what);
        }
    }

    /**
     * No check that currency and item type were configured; GameAnalytics drops a resource event
     * whose currency or item type is not among them.
     */
    public static void addResourceEventWithFlowType(GAResourceFlowType flowType, String currency, float amount, String itemType, String itemId) {
        event("resource " + flowType + " " + currency + " " + amount + " " + itemType + " " + itemId);
    }

    public static void addBusinessEventWithCurrency(String currency, int amount, String itemType, String itemId, String cartType, String receipt, String store, String signature) {
        event("business " + currency + " " + amount + " " + itemType + " " + itemId + " " + cartType + " " + store + " receipt " + receipt + " signature " + signature);
    }

    public static void addProgressionEventWithProgressionStatus(GAProgressionStatus status, String progression01) {
        event("progression " + status + " " + progression01);
    }

    public static void addProgressionEventWithProgressionStatus(GAProgressionStatus status, String progression01, int score) {
        event("progression " + status + " " + progression01 + " score " + score);
    }

    public static void addDesignEventWithEventId(String eventId) {
        event("design " + eventId);
    }

    public static void addDesignEventWithEventId(String eventId, float value) {
        event("design " + eventId + " " + value);
    }
}
