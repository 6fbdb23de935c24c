/*
 * Opens an external games web page through the app's main instance, but only when the device
 * reports being online. A single shared object is created lazily and reused.
 */
package com.bravador.dinhunter.managers;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.bravador.dinhunter.DinHunterAndroid;
import com.bravador.dinhunter.utils.InternetUtils;
import com.bravador.dinhunter.versionDependentConstants;

public class DifferentFeatures implements
		versionDependentConstants {
	private static final String LOG_TAG = DifferentFeatures.class
			.getSimpleName();
	private static DifferentFeatures instance = null;

	/**
	 * Builds the instance on the first call; every later call returns that same object.
	 */
	public static DifferentFeatures getInstance() {
		if (instance == null) {
			instance = new DifferentFeatures();
		}
		return instance;
	}

	public void showMoreGames() {
		// While offline, logs a warning and returns early so no view intent is launched.
		if (!InternetUtils.getInstance().isOnline(true)) {
			Log.w(LOG_TAG, "Can't show more games, because user is offline");
			return;
		}
		Intent viewIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://games-studio.example"));
		DinHunterAndroid.getInstance().startActivity(viewIntent);
	}
}
