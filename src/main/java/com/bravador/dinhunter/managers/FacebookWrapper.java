/*
 * Provides a lazily created shared wrapper with lifecycle hooks, login, logout and feed-publishing
 * entry points, plus two native callbacks for login and logout.
 */
package com.bravador.dinhunter.managers;

import android.app.Activity;
import android.content.Intent;

import com.bravador.dinhunter.Constants;
import com.bravador.dinhunter.utils.InternetUtils;

public class FacebookWrapper implements Constants {
	private static final String TAG = FacebookWrapper.class.getSimpleName();
	private static FacebookWrapper instance = null;

	private Activity mActivity = null;

	private InternetUtils mInternet;

	/**
	 * Marked volatile so a write from one thread is visible to reads on other threads.
	 */
	private volatile boolean loggedIn = false;
	private boolean needLogInWhilePosting = false;

	private String feedDescription;
	private String feedAttachment;

	/**
	 * Only the activity passed on the first call builds the instance; activities passed on later
	 * calls are ignored.
	 */
	public static FacebookWrapper getInstance(final Activity act) {
		if (instance == null) {
			instance = new FacebookWrapper(act);
		}

		return instance;
	}

	public FacebookWrapper(final Activity act) {

	}

	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {

	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void logIn() {
	}

	public void logOut() {

	}

	public void publishFeed(final String description, final String attachment) {
	}

	/**
	 * Implemented in native code; calling it before its native library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public native void nativeOnLogin();

	public native void nativeOnLogout();
}
