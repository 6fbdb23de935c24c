/*
 * Connects the main activity's lifecycle to a lazily created GameHelper for Google Play Games
 * sign-in, opens and unlocks achievements, offers a one-time sign-in prompt, and manages a
 * hidden-by-default button over the GL view whose presses go to native code on the render thread.
 * The constructor registers a listener whose callbacks set or reset the crash-report user
 * identity, pass sign-in success to GamesCloudManager, and record a cancel as an explicit
 * sign-out. The explicit-sign-out preference is the shared switch: mainActivityOnStart skips
 * connecting while it is set, and every user-initiated sign-in path clears it before calling the
 * helper. Achievement IDs come from a resource array and are looked up by index.
 */
package com.bravador.dinhunter.managers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.bravador.dinhunter.DinHunterAndroid;
import com.bravador.dinhunter.EditionConstants;
import com.bravador.dinhunter.R;
import com.bravador.dinhunter.utils.GameHelper;
import com.bravador.dinhunter.utils.GameHelperUtils;

public final class GameServicesManager extends ManagerBase implements EditionConstants
{
	private static final String TAG = GameServicesManager.class.getSimpleName();
	/**
	 * Built from the hash of a fixed string so that mainActivityOnActivityResult can tell the
	 * achievements screen started by openAchievements apart from the helper's own requests.
	 */
	private static final int REQUEST_ACHIEVEMENTS_LIST = Math.abs((GameServicesManager.class.getSimpleName() + ":REQUEST_ACHIEVEMENTS_LIST").hashCode());

	//Google Games client.
	private GameHelper mGameHelper;
	/**
	 * Static, so every instance shares it; while it is null, unlockAchievement returns without
	 * doing anything.
	 */
	private static String[] mGoogleGamesAchievemetsIds = null;
	/**
	 * Created only by createSocialButton; the show and hide tasks check it for null because they
	 * may run before it exists.
	 */
	private ImageView socialButton;

	/**
	 * The first getGameHelper call, made by setup here, builds the helper from the main activity,
	 * and setAchievementsIDs reads its resources, so the main activity must already be non-null at
	 * construction.
	 */
	public GameServicesManager(Managers managers)
	{
		super(managers);

		GoogleGamesHelperListener listener = new GoogleGamesHelperListener();
		getGameHelper().setup(listener);
		setAchievementsIDs();
	}

	/**
	 * Called after application full initialized
	 */
	@Override
	public void applicationOnPostInitialize()
	{
		createSocialButton();
	}

	@Override
	public void mainActivityOnStart()
	{
		super.mainActivityOnStart();
		// After an explicit sign-out the helper is not started, so no connection is tried until
		// beginUserInitiatedSignIn clears the flag.
		if (!mManagers.getPreferences().isExplicitSignOut())
		{
			getGameHelper().onStart(mManagers.getMainActivity());
		}
	}

	@Override
	public void mainActivityOnStop()
	{
		super.mainActivityOnStop();
		getGameHelper().onStop();
	}

	@Override
	public void mainActivityOnResume() {
		super.mainActivityOnResume();
		// Keeps the helper pointing at the activity instance that has just resumed.
		getGameHelper().setActivity(mManagers.getMainActivity());
	}

	@Override
	public void mainActivityOnActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.mainActivityOnActivityResult(requestCode, resultCode, intent);
		// 10001: the user signed out from the achievements screen
		if (requestCode == REQUEST_ACHIEVEMENTS_LIST && resultCode == 10001)
		{
			mManagers.getGamesCloudManager().onUserSignedOut(true);
		}
		else
		{
			// Any other request or result code is passed to the helper; the field is used directly
			// because the constructor already created it.
			mGameHelper.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * The proposal is shown at most once: the flag is cleared before the dialog is posted, so
	 * ignoring or dismissing the dialog does not bring it back.
	 */
	public void init()
	{
		if (mManagers.getPreferences().isSignInProposeRequired())
		{
			mManagers.getPreferences().setSignInProposeFalse();
			final String message = mManagers.getMainActivity().getResources().getString(R.string.sign_in_propose_message_0);
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Clearing explicit sign-out lets later onStart calls connect automatically
					// again.
					mManagers.getPreferences().setExplicitSignOut(false);
					getGameHelper().beginUserInitiatedSignIn();
				}
			};
			showSignInDialog(message, clickListener);
		}
	}

	public boolean isSignedIn()
	{
		return getGameHelper().isSignedIn();
	}

	/**
	 * The sign-in is posted to the UI thread, so synchronized covers only the posting and not the
	 * sign-in itself.
	 */
	public synchronized void beginUserInitiatedSignIn()
	{
		mManagers.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mManagers.getPreferences().setExplicitSignOut(false);
				getGameHelper().beginUserInitiatedSignIn();
			}
		});
	}

	/**
	 * GamesCloudManager is told with disconnect false, which marks an explicit sign-out and flags
	 * a pending load so the save is read again after the next sign-in.
	 */
	public void signOut()
	{
		getGameHelper().signOut();
		CrashlyticsManager.resetUserIdentification();
		mManagers.getGamesCloudManager().onUserSignedOut(false);
	}

	public void showSocialButton()
	{
		DinHunterAndroid mainActivity = mManagers.getMainActivity();
		if(mainActivity == null)
		{
			return;
		}
		Handler mainHandler = mainActivity.getMainHandler();
		if(mainHandler == null)
		{
			Log.e(TAG, "mainHandler is null");
			return;
		}

		// Visibility is changed on the main handler's thread; the visibility check inside makes
		// repeated calls no-ops.
		mainHandler.post(new Runnable()
		{
			public void run()
			{
				if(socialButton != null && socialButton.getVisibility() == View.GONE)
				{
					socialButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void hideSocialButton()
	{
		DinHunterAndroid mainActivity = mManagers.getMainActivity();
		if(mainActivity == null)
		{
			return;
		}
		Handler mainHandler = mainActivity.getMainHandler();
		if(mainHandler == null)
		{
			Log.e(TAG, "mainHandler is null");
			return;
		}

		mainHandler.post(new Runnable()
		{
			public void run()
			{
				if(socialButton != null && socialButton.getVisibility() == View.VISIBLE)
				{
					socialButton.setVisibility(View.GONE);
				}
			}
		});
	}

	public void showAlert(String message)
	{
		// Uses the field directly rather than getGameHelper, relying on the constructor having
		// created the helper.
		mGameHelper.makeSimpleDialog(message);
	}

	public void showAlert(String title, String message)
	{
		getGameHelper().makeSimpleDialog(title, message);
	}

	public String getInvitationId()
	{
		return getGameHelper().getInvitationId();
	}

	public void reconnectClient()
	{
		getGameHelper().reconnectClient();
	}

	public boolean hasSignInError()
	{
		return getGameHelper().hasSignInError();
	}

	public GameHelper.SignInFailureReason getSignInError()
	{
		return getGameHelper().getSignInError();
	}

	public String getSignInTextError(int rawCode)
	{
		return GameHelperUtils.errorCodeToString(rawCode);
	}

	public void openAchievements()
	{
		// Achievements open only with a connected client; otherwise the user gets a toast and
		// nothing is started.
		GoogleApiClient apiClient = getApiClient();

		if(apiClient != null && apiClient.isConnected())
		{
			Intent intent = Games.Achievements.getAchievementsIntent(apiClient);
			mManagers.getMainActivity().startActivityForResult(intent, REQUEST_ACHIEVEMENTS_LIST);
		}
		else
		{
			mManagers.getInformationViewsManager().showAlertToast("You are not signed-in!");
		}
	}

	public void unlockAchievement(final int achievementIndex)
	{
		// Returns quietly when the IDs are not loaded, the user is not signed in, or the device is
		// offline; an index outside the array throws on the caller's thread here, before anything
		// is posted.
		if(mGoogleGamesAchievemetsIds == null || !getGameHelper().isSignedIn() || !mManagers.getInternetUtils().isOnline(false))
		{
			return;
		}
		final String achievementId = mGoogleGamesAchievemetsIds[achievementIndex];
		// The unlock runs on the UI thread, and any exception it throws is logged there instead of
		// reaching the caller.
		mManagers.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try
				{
					Games.Achievements.unlock(getApiClient(), achievementId);
				}
				catch (Exception exception)
				{
					Log.e(TAG, "Error while trying to unlock an achievement!");
					exception.printStackTrace();
				}
			}
		});
	}

	/**
	 * Package-private so GamesCloudManager can reach the client; it reads the field directly and
	 * may return whatever the helper holds, including a disconnected client.
	 */
	GoogleApiClient getApiClient()
	{
		return mGameHelper.getApiClient();
	}

	private GameHelper getGameHelper()
	{
		// Created on first use; debug logging is turned on only when the app has FLAG_DEBUGGABLE
		// set.
		if (mGameHelper == null)
		{
			// 9: games and snapshot clients
			mGameHelper = new GameHelper(mManagers.getMainActivity(), 9);
			boolean debugLogEnabled = (mManagers.getMainActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			mGameHelper.enableDebugLog(debugLogEnabled);
		}
		return mGameHelper;
	}

	private void setAchievementsIDs()
	{
		mGoogleGamesAchievemetsIds = mManagers.getMainActivity().getResources().getStringArray(R.array.google_games_achievemenst_ids);
	}

	/**
	 * Builds the dialog on the main thread; the positive button runs the given listener and the
	 * negative one only dismisses it. If the activity or handler is null it returns without
	 * clearing the flag.
	 */
	private void showSignInDialog(final String message, final DialogInterface.OnClickListener listener)
	{
		final DinHunterAndroid mainActivity = mManagers.getMainActivity();
		if (mainActivity == null)
		{
			return;
		}
		Handler mainHandler = mainActivity.getMainHandler();
		if (mainHandler == null)
		{
			return;
		}
		mainHandler.post(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
				LayoutInflater inflater = mainActivity.getLayoutInflater();
				View dialogView = inflater.inflate(R.layout.dialog_sign_in, null);
				builder.setView(dialogView);

				TextView textView = (TextView) dialogView.findViewById(R.id.sign_in_dialog_message);
				textView.setText(message);

				builder.setPositiveButton(R.string.sign_in_agree, listener);

				builder.setNegativeButton(R.string.sign_in_disagree, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				Dialog dialog = builder.create();
				dialog.show();
			}
		});
		// Runs right after the post, before the dialog is actually shown.
		mManagers.getPreferences().setSignInProposeFalse();
	}

	/**
	 * Does nothing on a second call. The button is added hidden at the top-right of the GL frame,
	 * with a 20-pixel right margin.
	 */
	private void createSocialButton() {
		if(socialButton != null)
		{
			return;
		}
		// get the main activity
		final DinHunterAndroid mainActivity = mManagers.getMainActivity();

		// create the button and add it to the layout
		socialButton = new ImageView(mainActivity);
		// set image
		socialButton.setImageResource(R.drawable.img_controller_green);
		// set layout params
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// need right margin
		params.setMargins(0, 0, 20, 0);
		// align to the right position
		params.gravity = Gravity.TOP | Gravity.END;

		socialButton.setLayoutParams(params);
		//hide the button
		socialButton.setVisibility(View.GONE);
		socialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The native handler is queued on the render thread, not run on the UI thread that
				// received the click.
				mManagers.queueOnRenderThread(new Runnable() {
					@Override
					public void run() {
						nativeOnSocialButtonPressed();
					}
				});

			}
		});

		mainActivity.getGlViewFrameLayout().addView(socialButton);

	}

	private native void nativeOnSocialButtonPressed();

	/**
	 * Each callback checks mManagers before using it, because the helper may call back at any
	 * point in the manager's life.
	 */
	private class GoogleGamesHelperListener implements GameHelper.GameHelperListener
	{
		@Override
		public void onSignInFailed()
		{
			Log.e(TAG, "Sign-in failure");
			if(mManagers == null)
			{
				return;
			}
			//reset user info in crashlytics
			CrashlyticsManager.resetUserIdentification();
		}

		@Override
		public void onSignInSucceeded()
		{
			Log.i(TAG, "Sign-in success");
			// Crash-report identity comes from the current player; any exception, such as a null
			// player, is swallowed so the cloud manager is still notified.
			if(mManagers == null)
			{
				return;
			}

			//set user name and unique user identifier to crashlytics
			try
			{
				//Obtain the most recently signed in Player. Returns the currently signed in player or null if no player is signed in.
				//return Player, the currently signed in player
				Player currentPlayer = Games.Players.getCurrentPlayer(getApiClient());
				//Gets the ID which uniquely identifies this player. This ID is unique and will never change. 
				//return String, unique player ID.
				CrashlyticsManager.setUserIdentifier(currentPlayer.getPlayerId()); 
				//Gets the name to display for the player.
				//return String, display name.
				CrashlyticsManager.setUserName(currentPlayer.getDisplayName());
			}
			catch (Exception exception) 
			{
				//ignore
			}

			// Sign in was successful.
			if(mManagers.getGamesCloudManager() != null)
			{
				// Lets GamesCloudManager load the save if a load was left pending.
				mManagers.getGamesCloudManager().onUserSignedIn();
			}
		}

		@Override
		public void onSignInCanceled()
		{
			//reset user info in crashlytics
			CrashlyticsManager.resetUserIdentification();
			if(mManagers == null)
			{
				return;
			}

			// A cancelled sign-in counts as an explicit sign-out, so later activity starts stop
			// connecting automatically; the identity reset above runs even when mManagers is null.
			mManagers.getPreferences().setExplicitSignOut(true);
		}
	}
}
