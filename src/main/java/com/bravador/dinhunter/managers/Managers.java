/*
 * Registry through which managers reach each other, the main activity, the preferences and the
 * internet utilities, with one getter per service. It also offers two ways to run work on another
 * thread. LoadingViewManager uses runOnUiThread for view changes. NetworkStateManager uses
 * queueOnRenderThread to hand connectivity changes to its native method.
 */
package com.bravador.dinhunter.managers;

import com.bravador.dinhunter.DinHunterAndroid;
import com.bravador.dinhunter.Preferences;
import com.bravador.dinhunter.managers.ads.AppodealManager;
import com.bravador.dinhunter.managers.analytics.GameAnalyticsManager;
import com.bravador.dinhunter.managers.purchases.PurchaseManager;
import com.bravador.dinhunter.utils.InternetUtils;

public interface Managers {
    AppodealManager getAppodealManager();

    CrashlyticsManager getCrashlyticsManager();

    DailyRewardManager getDailyRewardManager();

    DifferentFeaturesManager getDifferentFeaturesManager();

    FacebookManager getFacebookManager();

    GameAnalyticsManager getGameAnalyticsManager();

    GameServicesManager getGameServicesManager();

    GamesCloudManager getGamesCloudManager();

    HelpManager getHelpManager();

    InformationViewsManager getInformationViewsManager();

    InternetUtils getInternetUtils();

    LoadingViewManager getLoadingViewManager();

    LocalizationManager getLocalizationManager();

    /**
     * Callers in these files check this result for null before using it.
     */
    DinHunterAndroid getMainActivity();

    NetworkStateManager getNetworkStateManager();

    PlayFabManager getPlayFabManager();

    Preferences getPreferences();

    PurchaseManager getPurchaseManager();

    void queueOnRenderThread(Runnable runnable);

    void runOnUiThread(Runnable runnable);
}
