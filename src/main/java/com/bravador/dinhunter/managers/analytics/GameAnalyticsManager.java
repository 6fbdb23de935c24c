/*
 * Configures the GameAnalytics SDK once in the constructor, then offers thin synchronized wrappers
 * that turn game events into resource, business, progression and design events. The constructor
 * reads the app version, the keys and the initialization context from the main activity. The build
 * string, the currency list and the item-type list are all set before initializeWithGameKey is
 * called. Each wrapper forwards its arguments unchanged and adds only the fixed flow type, status
 * or store values.
 */
package com.bravador.dinhunter.managers.analytics;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.gameanalytics.sdk.GAProgressionStatus;
import com.gameanalytics.sdk.GAResourceFlowType;
import com.gameanalytics.sdk.GameAnalytics;
import com.bravador.dinhunter.R;
import com.bravador.dinhunter.managers.ManagerBase;
import com.bravador.dinhunter.managers.Managers;

public final class GameAnalyticsManager extends ManagerBase {

    public GameAnalyticsManager(final Managers managers) {
        super(managers);
        // The activity is used without a null check, so this manager must be built after the main
        // activity exists.
        final Activity mainActivity = managers.getMainActivity();

        // Disable info and verbose logging
        GameAnalytics.setEnabledInfoLog(false);
        GameAnalytics.setEnabledVerboseLog(false);

        String appVersion;
        try {
            PackageInfo pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
            // For example, versionName "1.2" gives the build string "android 1.2".
            appVersion = "android " + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // The fallback means configureBuild always receives a value, even when the package
            // lookup fails.
            appVersion = "N/A";
        }

        // Configure GameAnalytics with the build version string
        GameAnalytics.configureBuild(appVersion);

        GameAnalytics.configureAvailableResourceCurrencies("credits", "relocations", "resupplies");
        GameAnalytics.configureAvailableResourceItemTypes("iap", "shop", "gameplay", "areas", "dinos", "weapons", "ammo", "trophy", "other");

        // Init GA
        GameAnalytics.initializeWithGameKey(mainActivity,
                mainActivity.getString(R.string.gameanalytics_game_key),
                mainActivity.getString(R.string.gameanalytics_secret_key));
    }

    synchronized public void eventResourceAdd(final String currency, final float amount, final String itemType, final String itemId) {
        // Source marks currency the player gains; the subtract variant below uses Sink for
        // currency spent.
        GameAnalytics.addResourceEventWithFlowType(GAResourceFlowType.Source, currency, amount, itemType, itemId);
    }

    synchronized public void eventResourceSubtract(final String currency, final float amount, final String itemType, final String itemId) {
        GameAnalytics.addResourceEventWithFlowType(GAResourceFlowType.Sink, currency, amount, itemType, itemId);
    }

    synchronized public void eventInAppPurchase(final String currency, final int amount, final String itemId, final String receiptData, final String signature) {
        // android/google play special case
        GameAnalytics.addBusinessEventWithCurrency(currency, amount, "iap", itemId, "shop", receiptData, "google_play", signature);
    }

    synchronized public void eventProgressionStart(final String progressionID) {
        GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Start, progressionID);
    }

    synchronized public void eventProgressionFail(final String progressionID) {
        GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Fail, progressionID);
    }

    synchronized public void eventProgressionComplete(final String progressionID, final int score) {
        // Only completion carries a score; start and fail send the progression ID alone.
        GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, progressionID, score);
    }

    synchronized public void eventCustom(final String eventID) {
        GameAnalytics.addDesignEventWithEventId(eventID);
    }

    synchronized public void eventCustomParameter(final String eventID, final float value) {
        // The value is attached to the same design event that eventCustom sends without one.
        GameAnalytics.addDesignEventWithEventId(eventID, value);
    }
}
