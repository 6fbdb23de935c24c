/*
 * Sets up the ad and offer SDKs on the game activity and provides entry points, mostly called from
 * native code, that show interstitials, the more-apps screen, Tapjoy offers and Google Play pages.
 * A single lazily created instance is built by getInstance, whose constructor builds the offline
 * dialog, initializes AppFlood and Tapjoy, registers a Chartboost delegate and pre-caches
 * interstitials. openHotAppBanner is the main path: it checks a preference, alternates "after game
 * results" requests between AppFlood and Chartboost, and shows a spinner that the delegate hides
 * when an interstitial is about to display or fails to load. isOnline checks connectivity and can
 * hand the no-connection case to native showOfflineNotification.
 */
package com.bravador.dinhunter.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.appflood.AppFlood;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.tapjoy.TapjoyConnect;
import com.bravador.dinhunter.Constants;
import com.bravador.dinhunter.DinHunterAndroid;
import com.bravador.dinhunter.versionDependentConstants;
import com.bravador.dinhunterhd.R;
import com.bravador.gcmlib.GcmLib;

/**
 * These methods usually are native callbacks, for opening special application offers screens like Chartboost, Tapjoy, AppFlood banners, market
 * links and so on.
 */
public class InternetUtils implements Constants, versionDependentConstants{

	/**
	 * Chartboost location names.
	 */
	public static final String LOCATION_WHATS_HOT 		 = "what's hot";
	public static final String LOCATION_AFTER_GAME_LAUNCH = "after game launch";
	public static final String LOCATION_AFTER_GAME_RESULTS = "after game results";
	/**
	 * Opened on the "lastDatePrefs" file in the constructor.
	 */
	private SharedPreferences prefs;
	private Dialog offlineDialog = null;
	/**
	 * Read from prefs in the constructor, falling back to the current time when the key is absent.
	 */
	private long lastDate = 0;
	/**
	 * Assigned once by getInstance, which has no locking.
	 */
	private static InternetUtils instance = null;
	private Chartboost chartBoost = null;
	/**
	 * Captured when the instance is created; every dialog, intent and SDK call here uses this
	 * activity.
	 */
	private Activity activity = DinHunterAndroid.getInstance();

	
	/**
	 * Becomes true after the first openAfterGameStarts call, so later calls on this instance do
	 * nothing.
	 */
	private boolean showed = false;
	/**
	 * Toggles between 0 and 1 on "after game results" requests only: 0 becomes 1 and Chartboost
	 * shows, then 1 becomes 0 and AppFlood shows, so every second such request goes to AppFlood.
	 */
	private int showAppFlood = 0;

	private String TAG = InternetUtils.class.getSimpleName();
	
	/**
	 * Initialization process for external service sdks (Chartboost, Tapjoy, AppFlood). Should be called at the beginning.
	 */
	public InternetUtils() {
		// The OK button has a null listener, so it only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setNeutralButton(R.string.ok, null);
		builder.setTitle(R.string.error);
		builder.setMessage(R.string.offlineMsg);
		offlineDialog = builder.create();
		AppFlood.initialize(activity, "YOUR_APPFLOOD_APP_ID", "YOUR_APPFLOOD_APP_KEY", 63);
		TapjoyConnect.requestTapjoyConnect(activity, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
		TapjoyConnect.getTapjoyConnectInstance().cacheVideos();
		// The Tapjoy user ID is the GCM registration ID prefixed with "1@", so GcmLib must be
		// usable before this constructor runs.
		String regId = GcmLib.getInstance().getRegId();
		TapjoyConnect.getTapjoyConnectInstance().setUserID("1@" + regId);

		prefs = activity.getSharedPreferences("lastDatePrefs", Context.MODE_PRIVATE);
		lastDate = prefs.getLong("lastDateValue", System.currentTimeMillis());

		chartBoost = Chartboost.sharedChartboost();
		chartBoost.onCreate(activity, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE", new ChartboostDelegate() {

			@Override
			public void didFailToLoadInterstitial(String location) {
				// Hides the spinner that openHotAppBanner showed, so a failed load does not leave
				// it on screen.
				DinHunterAndroid.getInstance().hideSpinner();
			}

			@Override
			public boolean shouldDisplayInterstitial(String location) {
				// Hides the spinner just before display, and returning true lets every requested
				// interstitial appear.
				DinHunterAndroid.getInstance().hideSpinner();
				return true;	// always show
			}

			// The remaining event callbacks are left empty on purpose.
			@Override
			public void didCacheInterstitial(String location) {
			}

			@Override
			public void didCacheMoreApps() {
			}

			@Override
			public void didClickInterstitial(String location) {
			}

			@Override
			public void didClickMoreApps() {
			}

			@Override
			public void didCloseInterstitial(String location) {
			}

			@Override
			public void didCloseMoreApps() {
			}

			@Override
			public void didDismissInterstitial(String location) {
			}

			@Override
			public void didDismissMoreApps() {
			}

			@Override
			public void didFailToLoadMoreApps() {
			}

			@Override
			public void didShowInterstitial(String location) {
			}

			@Override
			public void didShowMoreApps() {
			}

			@Override
			public boolean shouldDisplayLoadingViewForMoreApps() {
				// These overrides allow the more-apps screen, its loading view and every request,
				// including interstitials in the first session.
				return true;
			}

			@Override
			public boolean shouldDisplayMoreApps() {
				return true;
			}

			@Override
			public boolean shouldRequestInterstitial(String location) {
				return true;
			}

			@Override
			public boolean shouldRequestInterstitialsInFirstSession() {
				return true;
			}

			@Override
			public boolean shouldRequestMoreApps() {
				return true;
			}

		});
		// Pre-caches the default location and two named ones so the first show can come from the
		// cache.
		chartBoost.cacheInterstitial();
		chartBoost.cacheInterstitial(LOCATION_AFTER_GAME_RESULTS);
		chartBoost.cacheInterstitial(LOCATION_WHATS_HOT);
	}

	/**
	 * The first call runs the constructor and its SDK setup, so it needs
	 * DinHunterAndroid.getInstance() to return the activity by then.
	 */
	public static InternetUtils getInstance() {
		if (instance == null) {
			instance = new InternetUtils();
		}
		return instance;
	}

	/**
	 * @param showDialog whether to show the offline notification when there is no connection
	 * @return true if any network is connected
	 */
	public boolean isOnline(boolean showDialog) {
		// With no activity it returns false and shows nothing.
		if (activity != null) {
			ConnectivityManager cm =
			        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Any connected network makes the result true; only when none is connected is the
			// native notification considered.
			NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
			for (NetworkInfo info:networkInfos) {
				if(info.isConnected()) {
					return true;
				}
			}
			if (showDialog) {
				showOfflineNotification();
			}
		}
		return false;
	}

	/**
	 * Posts show() to the UI thread, because dialogs have to be shown there.
	 */
	private void showOfflineDialog() {
		activity.runOnUiThread(new Runnable() {
			public void run() {	offlineDialog.show(); }
		});
	}


	/**
	 * It is interstitial banners opening method. Banners are skipped when disabled in preferences, except for the what's hot location.
	 * Every second "after game results" request shows an AppFlood ad instead of Chartboost.
	 * @param value is banner location. Null or empty means the default location
	 */
	public void openHotAppBanner(String value, boolean showAlways) {
		Log.d(TAG, "Show interstitial " + value);

		// A missing preference counts as enabled.
		boolean show = activity.getSharedPreferences("DinHunterPreferences", Context.MODE_PRIVATE).getBoolean(
				"showInterstitials", true);
		Log.d(TAG, "show = " + show);
		
		// With interstitials disabled only "what's hot" still shows; a null location is skipped as
		// well.
		if ( !show && (value == null || !value.equals(LOCATION_WHATS_HOT))) {
			Log.d(TAG, "Interstitial won't be showed because of prefs key");
			return;
		}
		else {
			Log.d(TAG, "showAppFlood = " + showAppFlood);
			// Only this location touches the counter; an AppFlood turn returns before the spinner
			// and Chartboost.
			if (LOCATION_AFTER_GAME_RESULTS.equals(value))
			{
				if (showAppFlood == 1) {
					showAppFlood = 0;
					Log.d(TAG, "showing appFlood ad. showAppFlood will be " + showAppFlood);
					AppFlood.showFullScreen(activity);
					return;
				} else {
					showAppFlood++;
				}
			}

			DinHunterAndroid.getInstance().showSpinner();
			
			// A null or empty location uses the default slot, which is re-cached right after
			// showing so the next request has one ready.
			if(value==null || value.length()==0) {
				chartBoost.showInterstitial();
				chartBoost.cacheInterstitial();
			}
			else {
				chartBoost.showInterstitial(value);
				chartBoost.cacheInterstitial(value);
			}
		}

	}

	/**
	 * Shows the default interstitial once per session.
	 */
	public void openAfterGameStarts() {
		Log.d(TAG, "after game launch start");
		if (!showed){
			Log.d(TAG, "after game launch");
			// Passes null, so the default interstitial shows, still subject to the preference
			// check.
			openHotAppBanner(null, false);
			showed = true;
		}
	}

	/**
	 * Shows main chartboost app dialog
	 */
	public void openMoreGames() {

		// When offline, isOnline(true) triggers the native notification and nothing opens.
		if (!isOnline(true))
			return;
		else activity.runOnUiThread(new Runnable() {

			public void run() {

				chartBoost.showMoreApps();
				// Re-caches right after showing so the next more-apps request can come from the
				// cache.
				chartBoost.cacheMoreApps();
			}
		});

	}

	/**
	 * Shows TapJoy offers dialog
	 * @param gameUniqueUserID currency id
	 */
	public void openTapJoyOffers(String gameUniqueUserID) {

		// The given ID is passed to Tapjoy as the currency ID.
		TapjoyConnect.getTapjoyConnectInstance().showOffersWithCurrencyID(gameUniqueUserID, false);
	}

	public void openMarketAtPackage(String publisherNameOrMarketPackageNumber) {
		String baseUrl = "https://play.google.com/store/apps/details?id=";
		// matches() checks the whole string, so "com.example.game" opens its details page, while
		// "Some Publisher" or "com.a.b.c" (three dots) opens a publisher search instead.
		if (!publisherNameOrMarketPackageNumber.matches("com\\.\\w+\\.\\w+"))
		{
			baseUrl = "https://play.google.com/store/search?q=pub:";
		}

		String URL = baseUrl + publisherNameOrMarketPackageNumber;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
		activity.startActivity(intent); 

	}
	
	/**
	 * Always builds a details URL without the pattern check, and starts it from the given context
	 * rather than the stored activity.
	 */
	public static void openMarketAtPackage(Context context, String publisherNameOrMarketPackageNumber) {
		String URL = "https://play.google.com/store/apps/details?id="+ publisherNameOrMarketPackageNumber;
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
		context.startActivity(intent); 

	}

	/**
	 * Native handler that notifies the user about a missing connection.
	 */
	public native void showOfflineNotification();
}
