/* Stand-in for Chartboost's delegate, told of every interstitial and more-apps event. */
package com.chartboost.sdk;

public interface ChartboostDelegate {
    void didFailToLoadInterstitial(String location);

    boolean shouldDisplayInterstitial(String location);

    void didCacheInterstitial(String location);

    void didCacheMoreApps();

    void didClickInterstitial(String location);

    void didClickMoreApps();

    void didCloseInterstitial(String location);

    void didCloseMoreApps();

    void didDismissInterstitial(String location);

    void didDismissMoreApps();

    void didFailToLoadMoreApps();

    void didShowInterstitial(String location);

    void didShowMoreApps();

    boolean shouldDisplayLoadingViewForMoreApps();

    boolean shouldDisplayMoreApps();

    boolean shouldRequestInterstitial(String location);

    boolean shouldRequestInterstitialsInFirstSession();

    boolean shouldRequestMoreApps();
}
