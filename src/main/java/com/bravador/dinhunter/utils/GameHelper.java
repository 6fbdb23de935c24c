/*
 * setup builds the client once and must come before onStart, onStop, sign-in and sign-out, which
 * all use it. Three fields drive the flow: the user-initiated flag chooses between resolving and
 * merely reporting a failed connection, the expecting-resolution flag keeps a second resolution
 * from starting, and the stored ConnectionResult lets a later user sign-in resolve without
 * reconnecting. A resolution result other than OK or cancel ends in giveUp, which records the
 * reason, disconnects, shows a dialog and reports failure.
 */
package com.bravador.dinhunter.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Signs the player in to Google Play Games over a GoogleApiClient. On start the client connects
 * silently; only a sign-in the user asked for resolves a failed connection with the sign-in
 * screen, whose result comes back through onActivityResult. The listener hears of success,
 * failure or cancel, and the reason of the last failure is kept.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	private static final String TAG = GameHelper.class.getSimpleName();

	/** Request code of the sign-in resolution. */
	public static final int RC_RESOLVE = 9001;

	public interface GameHelperListener
	{
		void onSignInFailed();

		void onSignInSucceeded();

		void onSignInCanceled();
	}

	/** Why a sign-in failed: the connection's error code, and the resolution's result code if one ran. */
	public static class SignInFailureReason
	{
		/**
		 * Marks a reason where no resolution ran; toString then omits the result code, so (4,
		 * NO_ACTIVITY_RESULT_CODE) prints as
		 * "SignInFailureReason(serviceErrorCode:SIGN_IN_REQUIRED (4))".
		 */
		public static final int NO_ACTIVITY_RESULT_CODE = -100;

		private final int mServiceErrorCode;
		private final int mActivityResultCode;

		public SignInFailureReason(int serviceErrorCode, int activityResultCode)
		{
			mServiceErrorCode = serviceErrorCode;
			mActivityResultCode = activityResultCode;
		}

		public int getServiceErrorCode()
		{
			return mServiceErrorCode;
		}

		public int getActivityResultCode()
		{
			return mActivityResultCode;
		}

		@Override
		public String toString()
		{
			return "SignInFailureReason(serviceErrorCode:" + GameHelperUtils.errorCodeToString(mServiceErrorCode)
					+ (mActivityResultCode == NO_ACTIVITY_RESULT_CODE ? ")" : ",activityResultCode:" + mActivityResultCode + ")");
		}
	}

	private Activity mActivity;
	private final int mRequestedClients;
	private boolean mDebugLog = false;
	private GameHelperListener mListener;
	private GoogleApiClient mGoogleApiClient;

	/**
	 * Set by beginUserInitiatedSignIn and cleared on connect, cancel, giveUp and signOut.
	 */
	private boolean mUserInitiatedSignIn = false;
	/**
	 * True while the resolution screen is up; any RC_RESOLVE result clears it.
	 */
	private boolean mExpectingResolution = false;
	/**
	 * Last failed connection, cleared on connect, sign-out and any resolution result but a
	 * failure.
	 */
	private ConnectionResult mConnectionResult;
	private SignInFailureReason mSignInFailureReason;
	private String mInvitationId;

	public GameHelper(Activity activity, int clientsToUse)
	{
		mActivity = activity;
		mRequestedClients = clientsToUse;
	}

	public void enableDebugLog(boolean enabled)
	{
		mDebugLog = enabled;
	}

	private void debugLog(String message)
	{
		if (mDebugLog)
		{
			Log.d(TAG, message);
		}
	}

	public void setup(GameHelperListener listener)
	{
		// A second setup throws instead of replacing the client and its callbacks.
		if (mGoogleApiClient != null)
		{
			throw new IllegalStateException("GameHelper: setup may be called only once");
		}
		mListener = listener;
		debugLog("setup: clients " + mRequestedClients);
		mGoogleApiClient = new GoogleApiClient.Builder(mActivity, this, this).build();
	}

	public GoogleApiClient getApiClient()
	{
		return mGoogleApiClient;
	}

	public void setActivity(Activity activity)
	{
		mActivity = activity;
	}

	public boolean isSignedIn()
	{
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

	/**
	 * Needs setup first; the activity is replaced so resolutions and dialogs open on the current
	 * one.
	 */
	public void onStart(Activity activity)
	{
		mActivity = activity;
		debugLog("onStart: connecting");
		mGoogleApiClient.connect();
	}

	public void onStop()
	{
		debugLog("onStop: disconnecting");
		mGoogleApiClient.disconnect();
	}

	public void beginUserInitiatedSignIn()
	{
		debugLog("beginUserInitiatedSignIn");
		// Already connected: success is reported at once and the flags are left as they are.
		if (mGoogleApiClient.isConnected())
		{
			notifyListener(true);
			return;
		}
		mUserInitiatedSignIn = true;
		mSignInFailureReason = null;
		// A stored failure is resolved directly; otherwise connect, and because the flag is now
		// set, its failure will be resolved.
		if (mConnectionResult != null)
		{
			resolveConnectionResult();
		}
		else
		{
			mGoogleApiClient.connect();
		}
	}

	public void signOut()
	{
		if (!mGoogleApiClient.isConnected())
		{
			debugLog("signOut: was not signed in");
			return;
		}
		// Signs out of Games while still connected, then clears the flag and stored failure so the
		// next onStart connects silently; the listener is not told.
		Games.signOut(mGoogleApiClient);
		mGoogleApiClient.disconnect();
		mConnectionResult = null;
		mUserInitiatedSignIn = false;
	}

	public void reconnectClient()
	{
		mGoogleApiClient.reconnect();
	}

	public String getInvitationId()
	{
		return mInvitationId;
	}

	public boolean hasSignInError()
	{
		return mSignInFailureReason != null;
	}

	public SignInFailureReason getSignInError()
	{
		return mSignInFailureReason;
	}

	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
	{
		// Other request codes are ignored, so a caller can forward every activity result here.
		if (requestCode != RC_RESOLVE)
		{
			return;
		}
		mExpectingResolution = false;
		debugLog("onActivityResult: resolution result " + resultCode);
		if (resultCode == Activity.RESULT_OK)
		{
			// The flag stays set, so a fresh failure on this connect is resolved again.
			mConnectionResult = null;
			mGoogleApiClient.connect();
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			mUserInitiatedSignIn = false;
			mConnectionResult = null;
			mListener.onSignInCanceled();
		}
		else
		{
			// The stored failure's error code is used, or SIGN_IN_REQUIRED when none is kept,
			// paired with the returned result code.
			giveUp(new SignInFailureReason(mConnectionResult != null ? mConnectionResult.getErrorCode() : ConnectionResult.SIGN_IN_REQUIRED, resultCode));
		}
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		debugLog("onConnected");
		mConnectionResult = null;
		mSignInFailureReason = null;
		mUserInitiatedSignIn = false;
		if (connectionHint != null)
		{
			// Without a hint, the invitation id from an earlier connection is kept.
			mInvitationId = connectionHint.getString("invitation_id");
		}
		notifyListener(true);
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		debugLog("onConnectionSuspended: " + cause);
		// Reconnects at once without telling the listener.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		debugLog("onConnectionFailed: " + GameHelperUtils.errorCodeToString(result.getErrorCode()));
		// Kept even when silent so a later beginUserInitiatedSignIn can resolve it.
		mConnectionResult = result;
		if (mUserInitiatedSignIn)
		{
			resolveConnectionResult();
		}
		else
		{
			// A silent sign-in that fails waits for the user to ask.
			notifyListener(false);
		}
	}

	private void resolveConnectionResult()
	{
		if (mExpectingResolution)
		{
			return;
		}
		// Without a resolution or an activity the sign-in gives up with NO_ACTIVITY_RESULT_CODE.
		if (mConnectionResult.hasResolution() && mActivity != null)
		{
			mExpectingResolution = true;
			mConnectionResult.startResolutionForResult(mActivity, RC_RESOLVE);
		}
		else
		{
			giveUp(new SignInFailureReason(mConnectionResult.getErrorCode(), SignInFailureReason.NO_ACTIVITY_RESULT_CODE));
		}
	}

	private void giveUp(SignInFailureReason reason)
	{
		mUserInitiatedSignIn = false;
		mSignInFailureReason = reason;
		mGoogleApiClient.disconnect();
		Log.w(TAG, "Sign-in failed: " + reason);
		makeSimpleDialog("Sign-in failed: " + GameHelperUtils.errorCodeToString(reason.getServiceErrorCode()));
		notifyListener(false);
	}

	private void notifyListener(boolean success)
	{
		// The listener is null before setup or when setup was given null.
		if (mListener == null)
		{
			return;
		}
		if (success)
		{
			mListener.onSignInSucceeded();
		}
		else
		{
			mListener.onSignInFailed();
		}
	}

	public void makeSimpleDialog(String text)
	{
		makeSimpleDialog(null, text);
	}

	public void makeSimpleDialog(String title, String text)
	{
		// A dialog needs an activity; without one the text is only logged.
		if (mActivity == null)
		{
			Log.e(TAG, "makeSimpleDialog: no activity: " + text);
			return;
		}
		new AlertDialog.Builder(mActivity).setTitle(title).setMessage(text).setNeutralButton(android.R.string.ok, null).create().show();
	}
}
