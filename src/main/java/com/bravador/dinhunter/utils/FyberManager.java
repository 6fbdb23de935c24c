/*
 * Wraps SponsorPay video offers and reports their outcomes to native code through the native
 * methods at the end. The constructor stores the activity in a static field that the static
 * listeners also read, then calls nativeInit; startFyber is meant to run before offers are
 * requested. Each request method checks connectivity, shows the spinner and posts
 * getIntentForMBEActivity to the handler with one of three listeners: one launches the video, one
 * only reports availability, and one handles revive. Watched videos come back through
 * onActivityResult, which maps request code and engagement status to a native reward or revive
 * call.
 */
package com.bravador.dinhunter.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.mbe.SPBrandEngageClient;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;
import com.bravador.dinhunter.DinHunterAndroid;
import com.bravador.dinhunter.versionDependentConstants;
import com.bravador.dinhunterhd.R;

public class FyberManager implements versionDependentConstants {

	/**
	 * These codes double as startActivityForResult request codes, so onActivityResult can tell
	 * which reward a finished video earns.
	 */
	public static final int			REQUEST_FYBER_POINTS					= 0;

	public static final int			REQUEST_FYBER_RESUPPLIES				= 1;
	public static final int			REQUEST_FYBER_RELOCATES					= 2;
	public static final int			REQUEST_FYBER_REVIVE					= 3;
	public static final int			REQUEST_FYBER_AD						= 10;

	/**
	 * Static so the static listeners can read it; set only by isFyberAdsAvaliable, and used both
	 * as the launch request code and to pick the button text.
	 */
	private static int				mUserChoice;

	public static final String		LOG_TAG									= FyberManager.class.getSimpleName();

	/**
	 * Static and overwritten by each constructor, so the listeners act on the activity of the most
	 * recently created manager; they dereference it without a null check.
	 */
	private static Activity			mActivity								= null;
	private InternetUtils			mInternetUtils;
	private Handler					mHandler;

	/**
	 * Listener for showAd: an available offer is launched with mUserChoice as request code. showAd
	 * does not set mUserChoice, so the code is whatever isFyberAdsAvaliable last stored, or 0
	 * (REQUEST_FYBER_POINTS) if it never ran.
	 */
	private static SPBrandEngageRequestListener	mSPBrandListener			= new SPBrandEngageRequestListener() {

																				@Override
																				public void onSPBrandEngageOffersNotAvailable() {
																					Log.i(LOG_TAG, "No video avaliable");
																					DinHunterAndroid.getInstance().hideSpinner();
																				}

																				@Override
																				public void onSPBrandEngageOffersAvailable(Intent intent) {
																					DinHunterAndroid.getInstance().hideSpinner();
																					mActivity.startActivityForResult(intent, mUserChoice);
																					Log.i(LOG_TAG, "Video is avaliable");
																				}

																				@Override
																				public void onSPBrandEngageError(String error) {
																					DinHunterAndroid.getInstance().hideSpinner();
																					Log.d(LOG_TAG, "onActivityResult : fyber");
																				}
																			};

	/**
	 * Listener for isFyberAdsAvaliable: it launches nothing and only tells native code whether an
	 * offer exists, passing the button label for mUserChoice or a not-available message; an error
	 * only hides the spinner.
	 */
	private static SPBrandEngageRequestListener	mSPBrandObsListener			= new SPBrandEngageRequestListener() {

																				@Override
																				public void onSPBrandEngageOffersNotAvailable() {
																					Log.i(LOG_TAG, "No video avaliable");
																					onOffersNotAvaliable(mActivity.getResources().getString(R.string.popup_fyber_not_avaliable));
																					DinHunterAndroid.getInstance().hideSpinner();
																				}

																				@Override
																				public void onSPBrandEngageOffersAvailable(Intent intent) {
																					Log.i(LOG_TAG, "Video is avaliable");
																					onOffersAvaliable(getButtonText(mUserChoice));
																					DinHunterAndroid.getInstance().hideSpinner();
																				}

																				@Override
																				public void onSPBrandEngageError(String error) {
																					DinHunterAndroid.getInstance().hideSpinner();
																					Log.d(LOG_TAG, "onActivityResult : fyber");
																				}
																			};

	/**
	 * Listener for isReviveAvailable: an available offer starts at once under
	 * REQUEST_FYBER_REVIVE, while both no offer and an error report onReviveUnavailable to native
	 * code.
	 */
	private static SPBrandEngageRequestListener	mSPBrandReviveListener		= new SPBrandEngageRequestListener() {

																				@Override
																				public void onSPBrandEngageOffersNotAvailable() {
																					DinHunterAndroid.getInstance().hideSpinner();
																					onReviveUnavailable();
																				}

																				@Override
																				public void onSPBrandEngageOffersAvailable(Intent intent) {
																					DinHunterAndroid.getInstance().hideSpinner();
																					mActivity.startActivityForResult(intent, REQUEST_FYBER_REVIVE);
																				}

																				@Override
																				public void onSPBrandEngageError(String error) {
																					DinHunterAndroid.getInstance().hideSpinner();
																					onReviveUnavailable();
																					Log.e(LOG_TAG, " " + error);
																				}
																			};

	public FyberManager(Activity activity) {

		mActivity = activity;
		// The no-argument Handler binds to the Looper of the thread running the constructor, so
		// every posted request and reward later runs on that thread.
		mHandler = new Handler();
		mInternetUtils = InternetUtils.getInstance();
		nativeInit();
	}

	public void startFyber() {
		if (mActivity == null) {
			Log.e(LOG_TAG, "Unable to start fyber: activity does not exist");
		} else {
			// Starts the SDK with the HD app id and token from resources, then turns off the SDK's
			// own reward and coin notifications; rewards reach the game only through the native
			// calls in onActivityResult.
			SponsorPay.start(mActivity.getString(R.string.fyber_app_hd_id), "", mActivity.getString(R.string.fyber_token_hd), mActivity);
			SPBrandEngageClient.INSTANCE.setShowRewardsNotification(false);
			SponsorPayPublisher.displayNotificationForSuccessfullCoinRequest(false);
			Log.i(LOG_TAG, "Fyber started sucessfull");
		}
	}

	/**
	 * Returns the label for the three reward codes; REQUEST_FYBER_REVIVE, any other code, or a
	 * missing activity yields null, which the availability listener then passes to
	 * onOffersAvaliable.
	 */
	private static String getButtonText(int buttonCode) {
		String text = null;

		if (mActivity != null) {
			switch (buttonCode) {
			case REQUEST_FYBER_POINTS:
				text = mActivity.getResources().getString(R.string.popup_fyber_points);
				break;
			case REQUEST_FYBER_RESUPPLIES:
				text = mActivity.getResources().getString(R.string.popup_fyber_resupplies);
				break;
			case REQUEST_FYBER_RELOCATES:
				text = mActivity.getResources().getString(R.string.popup_fyber_relocates);
				break;
			default:
				break;
			}
		}

		return text;
	}

	public void showAd() {
		// When offline nothing happens: no spinner appears and no listener runs.
		if (mInternetUtils.isOnline(false)) {
			if (mActivity == null) {
				Log.e(LOG_TAG, "Unable to show fyber ad: activity does not exist");
			} else {
				DinHunterAndroid.getInstance().showSpinner();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						SponsorPayPublisher.getIntentForMBEActivity(mActivity, mSPBrandListener);
					}
				});
			}
		}
	}

	public void isFyberAdsAvaliable(int userChoice) {
		// Offline calls return without any native callback, so native code hears neither available
		// nor not-available.
		if (mInternetUtils.isOnline(false)) {
			if (mActivity == null) {
				Log.e(LOG_TAG, "Unable to show fyber ad: activity does not exist");
			} else {
				DinHunterAndroid.getInstance().showSpinner();
				// Stored before the post so the listener, running later on the handler thread,
				// reads this choice.
				mUserChoice = userChoice;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						SponsorPayPublisher.getIntentForMBEActivity(mActivity, mSPBrandObsListener);
					}
				});
			}
		}
	}

	public void isReviveAvailable() {
		if (mInternetUtils.isOnline(false)) {
			if (mActivity == null) {
				Log.e(LOG_TAG, "Unable to show fyber ad: activity does not exist");
			} else {
				DinHunterAndroid.getInstance().showSpinner();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						SponsorPayPublisher.getIntentForMBEActivity(mActivity, mSPBrandReviveListener);
					}
				});
			}
		}
	}

	/**
	 * Only RESULT_OK results carrying an ENGAGEMENT_STATUS extra are handled. CLOSE_FINISHED
	 * grants the reward matching requestCode; for REQUEST_FYBER_REVIVE, CLOSE_ABORTED calls
	 * reviveAborted and CLOSE_FINISHED calls reviveUser, while any other status or request code,
	 * including REQUEST_FYBER_AD, is ignored.
	 */
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if (responseCode == Activity.RESULT_OK) {

			if (intent == null || !intent.hasExtra("ENGAGEMENT_STATUS")) {
				return;
			}

			final String videoWatchResult = intent.getStringExtra("ENGAGEMENT_STATUS");

			// Example: CLOSE_FINISHED under request code 0 posts rewardUserByPoints, while the
			// same status under code 3 calls reviveUser directly.
			final boolean isUserGetFreeItems = videoWatchResult.equals("CLOSE_FINISHED");
			final boolean isUserAbortedVideo = videoWatchResult.equals("CLOSE_ABORTED");

			if (requestCode == REQUEST_FYBER_POINTS && isUserGetFreeItems) {
				Log.i(LOG_TAG, "Rewarding user by 20 points");
				// Rewards are posted to the handler rather than run inline, whereas the revive
				// calls below run directly on the calling thread.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						rewardUserByPoints();					
					}
				});
				
			} else if (requestCode == REQUEST_FYBER_RELOCATES && isUserGetFreeItems) {
				Log.i(LOG_TAG, "Rewarding user by 1 relocate");
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						rewardUserByRelocate();					
					}
				});
			} else if (requestCode == REQUEST_FYBER_RESUPPLIES && isUserGetFreeItems) {
				Log.i(LOG_TAG, "Rewarding user by 1 resupplie");
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						rewardUserByResupplie();					
					}
				});
			} else if (requestCode == REQUEST_FYBER_REVIVE) {
				if (isUserAbortedVideo) {
					Log.i(LOG_TAG, "UserAction aborted revive video -> end game");
					reviveAborted();
				} else if (isUserGetFreeItems) {
					reviveUser();
				}
			}
		}
	}

	/**
	 * Implemented in native code; the constructor calls nativeInit before any of these can be
	 * reached.
	 */
	private native void rewardUserByPoints();

	private native void rewardUserByResupplie();

	private native void rewardUserByRelocate();

	private native void reviveUser();

	private native void reviveAborted();

	private static native void onOffersAvaliable(String buttonText);

	private static native void onOffersNotAvaliable(String message);

	private static native void onReviveUnavailable();

	private static native void onReviveAvailable();
	
	private native void nativeInit();
}
