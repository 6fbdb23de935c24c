/*
 * Ties an activity's lifecycle to an AppTracker session: onCreate starts it with the HD API key
 * from resources, onPause and onResume pause and resume it, and onDestroy closes it, all through
 * the application context and skipped when no activity was given.
 */
package com.bravador.dinhunter.utils;

import android.app.Activity;

import com.appfireworks.android.track.AppTracker;
import com.bravador.dinhunter.versionDependentConstants;
import com.bravador.dinhunterhd.R;

public class AppFireworksManager implements versionDependentConstants {

	private Activity					mDinHunterActivity;

	public AppFireworksManager(Activity activity) {
		mDinHunterActivity = activity;
	}

	public void onCreate() {
		if (mDinHunterActivity != null) {
			AppTracker.startSession(mDinHunterActivity.getApplicationContext(),
					mDinHunterActivity.getString(R.string.appfireworks_api_key_hd));
		}
	}

	public void onDestroy() {
		if (mDinHunterActivity != null) {
			AppTracker.closeSession(mDinHunterActivity.getApplicationContext(), true);
		}
	}

	public void onPause() {
		// Pauses only when the activity is finishing, so a pause that keeps the activity alive
		// leaves the session running.
		if (mDinHunterActivity != null && mDinHunterActivity.isFinishing()) {
			AppTracker.pause(mDinHunterActivity.getApplicationContext());
		}
	}

	public void onResume() {
		if (mDinHunterActivity != null) {
			AppTracker.resume(mDinHunterActivity.getApplicationContext());
		}
	}
}
