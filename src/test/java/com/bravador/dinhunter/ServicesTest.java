/*
 * Robolectric tests of the game's outside services: ad callbacks, analytics events, crash reports,
 * Facebook login and posting, and the offer and interstitial SDKs with the market links. Effects
 * are read from engine lines, which are collected after the render queue runs, and from log lines
 * grouped by tag through the logs helper. Several tests clear the log first so that only the calls
 * under test are counted.
 */
package com.bravador.dinhunter;

import android.util.Log;
import android.view.View;

import com.bravador.dinhunter.managers.CrashlyticsManager;
import com.bravador.dinhunter.managers.Managers;
import com.bravador.dinhunter.managers.ads.AppodealManager;
import com.bravador.dinhunter.managers.analytics.GameAnalyticsManager;
import com.bravador.dinhunter.utils.InternetUtils;
import com.appflood.AFNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ads, analytics, crash reports, Facebook and offers. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	private final Managers managers = (Managers) RuntimeEnvironment.getApplication();

	/**
	 * Returns only the message text of each log entry for one tag, in the order it was logged.
	 */
	private static List<String> logs(String tag) {
		final List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void appodealStartsOnceAndItsCallbacksReachTheEngineOnlyWhileInitialized() throws Exception {
		final DinHunterAndroid activity = GameHost.launchLoaded();
		final AppodealManager ads = managers.getAppodealManager();
		GameHost.clearEngine();
		// Before init, callbacks and show requests must not reach the engine.
		ads.onInterstitialLoaded(true);
		ads.showRewardedVideo("shop");
		GameHost.runRenderQueue(activity);
		assertEquals(0, GameHost.engineLines().size());

		ads.init(true);
		// The second init only logs a warning. The first one reports both ad types as failed to
		// load.
		ads.init(true);
		assertTrue(logs("AppodealManager").contains("init: Double initialization attempt!"));
		GameHost.runRenderQueue(activity);
		assertEquals(Arrays.asList("engine: AppodealManager.nativeOnInterstitialFailedToLoad()",
				"engine: AppodealManager.nativeOnRewardedVideoFailedToLoad()"), GameHost.engineLines());

		GameHost.clearEngine();
		// A null reward name reaches the engine as an empty string.
		ads.onRewardedVideoFinished(5, null);
		ads.onRewardedVideoClosed(true);
		ads.showRewardedVideo("shop");
		GameHost.runRenderQueue(activity);
		assertEquals(Arrays.asList("engine: AppodealManager.nativeOnRewardedVideoFinished(5, \"\")",
				"engine: AppodealManager.nativeOnRewardedVideoClosed(true)",
				"engine: AppodealManager.nativeOnRewardedVideoFailedToLoad()"), GameHost.engineLines());

		// The activity has no window focus here, so the interstitial request is skipped and
		// logged.
		assertTrue(!activity.hasWindowFocus());
		ads.showInterstitial("level end");
		assertTrue(logs("AppodealManager").contains("Main activity window doesn't has focus! Skipping Interstitial show request!"));

		activity.onPause();
		activity.onResume();
		// Resuming the activity passes to the ad SDK, which logs the failed load of these ad
		// types.
		assertTrue(logs("Appodeal").contains("no ad network: ads of types 131 failed to load"));
		activity.onPause();
		activity.onStop();
		activity.onDestroy();
		GameHost.clearEngine();
		// After the activity is destroyed, a closed callback no longer reaches the engine.
		ads.onInterstitialClosed();
		ShadowLooper.idleMainLooper();
		assertEquals(0, GameHost.engineLines().size());
	}

	@Test
	public void gameAnalyticsIsSetUpAndEventsReachItAsPassed() throws Exception {
		GameHost.launchLoaded();
		final GameAnalyticsManager analytics = managers.getGameAnalyticsManager();
		analytics.eventResourceAdd("credits", 50, "gameplay", "trophy");
		analytics.eventResourceSubtract("credits", 20, "shop", "rifle");
		analytics.eventInAppPurchase("USD", 199, "small_pack", "{receipt}", "sig");
		analytics.eventProgressionStart("area1");
		analytics.eventProgressionFail("area1");
		analytics.eventProgressionComplete("area1", 300);
		analytics.eventCustom("tutorial");
		analytics.eventCustomParameter("distance", 2.5f);
		// The first line shows setup already happened at launch. Resource amounts are logged as
		// floats (50 becomes 50.0), while the purchase amount stays an integer.
		assertEquals(Arrays.asList(
				"initialized: build android 1.8.8, currencies [credits, relocations, resupplies], item types [iap, shop, gameplay, areas, dinos, weapons, ammo, trophy, other], game key YOUR_GAMEANALYTICS_GAME_KEY",
				"resource Source credits 50.0 gameplay trophy", "resource Sink credits 20.0 shop rifle",
				"business USD 199 iap small_pack shop google_play receipt {receipt} signature sig",
				"progression Start area1", "progression Fail area1", "progression Complete area1 score 300",
				"design tutorial", "design distance 2.5"), logs("GameAnalytics"));
	}

	@Test
	public void crashReportsAreSetUpOnceAndCarryUserLogsAndNonFatals() throws Exception {
		GameHost.launchLoaded();
		ShadowLog.clear();
		// A second manager built after launch logs nothing to Fabric, so setup happens only once.
		new CrashlyticsManager(managers, RuntimeEnvironment.getApplication());
		assertTrue(logs("Fabric").isEmpty());
		CrashlyticsManager.setUserIdentifier("42");
		CrashlyticsManager.setUserEmail("hunter@example.com");
		CrashlyticsManager.setUserName("Hunter");
		// Resetting identification clears the id, email and name to empty strings.
		CrashlyticsManager.resetUserIdentification();
		CrashlyticsManager.log("entered area 2");
		// Log.WARN is logged as priority 5.
		CrashlyticsManager.log(Log.WARN, "Game", "low ammo");
		CrashlyticsManager.logNonFatalException("Hunt", "shoot", "hunt.cpp", 17, "no target");
		CrashlyticsManager.setInt("level", 3);
		assertEquals(Arrays.asList("user id: 42", "user email: hunter@example.com", "user name: Hunter",
				"user id: ", "user email: ", "user name: ", "log: entered area 2", "log 5 Game: low ammo",
				"exception: com.bravador.dinhunter.managers.CrashlyticsManager$NonFatalException: no target at Hunt.shoot(hunt.cpp:17)",
				"key level = 3"), logs("Crashlytics"));
		// The non-fatal exception carries a single stack frame built from the class, method, file
		// and line it is given.
		assertEquals(1, new CrashlyticsManager.NonFatalException("A", "b", "c", 1, "m").getStackTrace().length);

		ShadowLog.clear();
		// The memory report is logged at priority 3 and combines runtime, native heap and system
		// memory figures.
		managers.getCrashlyticsManager().reportMemoryInfo();
		final String report = logs("Crashlytics").get(0);
		assertTrue(report, report.matches("log 3 CrashlyticsManager: RT \\[Total: [\\d,]+; Free: [\\d,]+; Max: [\\d,]+\\] Dbg.Native \\[Alloc: [\\d,]+; Free: [\\d,]+; Size: [\\d,]+\\] MemInfo \\[Total: [\\d,]+; Avail: [\\d,]+; Thresh: [\\d,]+; LowMem: (true|false)\\];"));
	}

	@Test
	public void facebookLogsInPublishesAfterLoggingInAndLogsOut() throws Exception {
		final DinHunterAndroid activity = GameHost.launchLoaded();
		GameHost.clearEngine();
		// Publishing while logged out logs in first and then posts the feed.
		managers.getFacebookManager().publishFeed("shot a T-Rex", "Best trophy so far");
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("engine: FacebookWrapper.nativeOnLogin()"), GameHost.engineLines());
		assertTrue(logs("Facebook").contains("feed post: Local Player shot a T-Rex / Best trophy so far"));

		managers.getFacebookManager().logOut();
		ShadowLooper.idleMainLooper();
		managers.getFacebookManager().logIn();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("engine: FacebookWrapper.nativeOnLogin()", "engine: FacebookWrapper.nativeOnLogout()",
				"engine: FacebookWrapper.nativeOnLogin()"), GameHost.engineLines());

		GameHost.setOnline(false);
		GameHost.clearEngine();
		ShadowLog.clear();
		// While offline, publishing and logging in each show the offline notice, and logging out
		// still reports a logout. Nothing reaches the Facebook log.
		managers.getFacebookManager().publishFeed("x", "y");
		managers.getFacebookManager().logIn();
		managers.getFacebookManager().logOut();
		ShadowLooper.idleMainLooper();
		assertTrue(logs("Facebook").isEmpty());
		assertEquals(Arrays.asList("engine: InternetUtils.showOfflineNotification()", "engine: InternetUtils.showOfflineNotification()",
				"engine: FacebookWrapper.nativeOnLogout()"), GameHost.engineLines());
	}

	@Test
	public void offersStartTheirSdksAndInterstitialsFollowThePreferenceAndTheAlternation() throws Exception {
		final DinHunterAndroid activity = GameHost.launchLoaded();
		// Launch also starts the AppFlood notification service.
		assertEquals(AFNotificationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertTrue(logs("Tapjoy").contains("user id: 1@"));
		assertTrue(logs("Chartboost").containsAll(Arrays.asList("no ad network: interstitial for 'Default' failed to load",
				"no ad network: interstitial for 'after game results' failed to load", "no ad network: interstitial for 'what's hot' failed to load")));

		final InternetUtils offers = managers.getInternetUtils();
		final View spinner = activity.findViewById(R.id.spinner);
		ShadowLog.clear();
		// The first call hides the spinner.
		offers.openHotAppBanner(InternetUtils.LOCATION_AFTER_GAME_RESULTS, false);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, spinner.getVisibility());
		offers.openHotAppBanner(InternetUtils.LOCATION_AFTER_GAME_RESULTS, false);
		offers.openHotAppBanner(InternetUtils.LOCATION_AFTER_GAME_RESULTS, false);
		ShadowLooper.idleMainLooper();
		// Over three calls, one reaches AppFlood and Chartboost logs four lines.
		assertEquals(Arrays.asList("showFullScreen: not connected, no ad to show"), logs("AppFlood"));
		assertEquals(4, logs("Chartboost").size());

		activity.getSharedPreferences("DinHunterPreferences", 0).edit().putBoolean("showInterstitials", false).commit();
		ShadowLog.clear();
		// With interstitials turned off, both a null location and the what's-hot location log the
		// what's-hot load.
		offers.openHotAppBanner(null, false);
		offers.openHotAppBanner(InternetUtils.LOCATION_WHATS_HOT, false);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("no ad network: interstitial for 'what's hot' failed to load",
				"no ad network: interstitial for 'what's hot' failed to load"), logs("Chartboost"));

		activity.getSharedPreferences("DinHunterPreferences", 0).edit().putBoolean("showInterstitials", true).commit();
		ShadowLog.clear();
		// Each of the two calls logs the Default location.
		offers.openAfterGameStarts();
		offers.openAfterGameStarts();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("no ad network: interstitial for 'Default' failed to load", "no ad network: interstitial for 'Default' failed to load"),
				logs("Chartboost"));
	}

	@Test
	public void moreAppsOnlyOnlineTapjoyOffersAndMarketLinks() throws Exception {
		final DinHunterAndroid activity = GameHost.launchLoaded();
		final InternetUtils offers = managers.getInternetUtils();
		ShadowLog.clear();
		GameHost.setOnline(false);
		// Offline, asking for more games reaches no SDK. Online, the request logs two failed
		// loads.
		offers.openMoreGames();
		ShadowLooper.idleMainLooper();
		assertTrue(logs("Chartboost").isEmpty());
		GameHost.setOnline(true);
		offers.openMoreGames();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("no ad network: more apps failed to load", "no ad network: more apps failed to load"), logs("Chartboost"));

		offers.openTapJoyOffers("gold");
		assertTrue(logs("Tapjoy").contains("showOffers for user 1@, currency gold: server can't be reached, no offers to show"));

		// The game's own package opens its details page, "com.a.b.c" opens a publisher search, and
		// the static overload given "Bravador" opens a details page.
		offers.openMarketAtPackage("com.bravador.dinhunter");
		assertEquals("https://play.google.com/store/apps/details?id=com.bravador.dinhunter", shadowOf(activity).getNextStartedActivity().getDataString());
		offers.openMarketAtPackage("com.a.b.c");
		assertEquals("https://play.google.com/store/search?q=pub:com.a.b.c", shadowOf(activity).getNextStartedActivity().getDataString());
		InternetUtils.openMarketAtPackage(activity, "Bravador");
		assertEquals("https://play.google.com/store/apps/details?id=Bravador", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
