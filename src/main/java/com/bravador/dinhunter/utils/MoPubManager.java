/*
 * Shows MoPub interstitials for four placements. showAd checks connectivity, shows the spinner and
 * posts a step that destroys the current interstitial, builds a new one for the placement's unit
 * id, attaches the shared static listener and loads it. The listener hides the spinner and shows
 * the ad once loaded, or destroys it on failure or dismissal; onDestroy destroys the current one.
 */
package com.bravador.dinhunter.utils;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.bravador.dinhunter.DinHunterAndroid;
import com.bravador.dinhunter.versionDependentConstants;
import com.bravador.dinhunterhd.R;

public class MoPubManager implements versionDependentConstants {

	private final static String					LOG_TAG				= MoPubManager.class.getSimpleName();

	/**
	 * Static and set from the constructor on: the placeholder built with an empty unit id gives
	 * the first showAd and onDestroy an object to destroy.
	 */
	private static MoPubInterstitial mInterstitial;
	private Activity			mActivity;
	private InternetUtils		mInternetUtils;
	private Handler				mHandler;

	public MoPubManager(Activity activity) {
		mActivity = activity;
		mInterstitial = new MoPubInterstitial(mActivity, "");
		mInternetUtils = InternetUtils.getInstance();
		nativeInit();
		mHandler = new Handler();
	}

	public void onCreate() {
	}

	public void onDestroy() {
		mInterstitial.destroy();
	}

	/**
	 * The spinner shows at once while loading waits for the handler; only the listener's loaded or
	 * failed callback hides it. Offline calls do nothing.
	 */
	public void showAd(final int id) {
		if (mInternetUtils.isOnline(false)) {
			mHandler.post(new Runnable(){

				@Override
				public void run() {					
					// A new interstitial replaces the field once the previous one is destroyed.
					mInterstitial.destroy();
					mInterstitial = new MoPubInterstitial(mActivity, getNeedfulId(id));
					mInterstitial.setInterstitialAdListener(mListener);
					mInterstitial.load();					
				}
			});
			
			DinHunterAndroid.getInstance().showSpinner();
		}
	}
	
	// Maps the ad placement (0 launch, 1 hunt, 2 survival, 3 what's hot) to its MoPub unit id
	private String getNeedfulId(int id) {
		// Unknown ids keep this empty string, which is then passed to MoPubInterstitial as the
		// unit id.
		String adUnitId = "";

		switch (id) {
			case 0:
				adUnitId = mActivity.getResources().getString(R.string.mopub_game_launch_hd_id);
				break;
			case 1:
				adUnitId = mActivity.getResources().getString(R.string.mopub_hunt_complete_hd_id);
				break;
			case 2:
				adUnitId = mActivity.getResources().getString(R.string.mopub_survive_complete_hd_id);
				break;
			case 3:
				adUnitId = mActivity.getResources().getString(R.string.mopub_whats_hot_hd_id);
				break;

			default:
				break;
		}

		return adUnitId;
	}
	
	private static MoPubInterstitial.InterstitialAdListener		mListener			= new MoPubInterstitial.InterstitialAdListener() {
		
		@Override
		public void onInterstitialShown(MoPubInterstitial interstitial) {
		}
		
		@Override
		public void onInterstitialLoaded(MoPubInterstitial interstitial) {
			DinHunterAndroid.getInstance().hideSpinner();
			// Shows only when the interstitial reports ready; otherwise it stays as is until the
			// next showAd or onDestroy destroys it.
			if (interstitial.isReady()) interstitial.show();
		}
		
		@Override
		public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
			DinHunterAndroid.getInstance().hideSpinner();
			interstitial.destroy();
			Log.e(LOG_TAG, "Error : MoPub : Error code = " + errorCode.toString());
		}
		
		@Override
		public void onInterstitialDismissed(MoPubInterstitial interstitial) {
			interstitial.destroy();
		}
		
		@Override
		public void onInterstitialClicked(MoPubInterstitial interstitial) {
		}
	};
	private native void nativeInit();
}
