/*
 * Wraps a private SharedPreferences file that holds two sign-in flags and the last daily reward
 * date. The constructor opens the file through the main activity, which must already be set. The
 * handle is a static field, so each new instance replaces it for all instances. Unset boolean
 * flags read as true, and an unset date reads as null.
 */
package com.bravador.dinhunter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.bravador.dinhunter.managers.ManagerBase;
import com.bravador.dinhunter.managers.Managers;

/**
 * Provides access to game settings which are persisted between sessions
 */
public class Preferences extends ManagerBase {
	
	Preferences(Managers managers)
	{
        super(managers);
		Context context = managers.getMainActivity();
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

    public boolean isExplicitSignOut() {
        // The default is true, so a fresh install counts as explicitly signed out.
        return preferences.getBoolean(EXPLICIT_SIGN_OUT, true);
    }

    @SuppressLint("ApplySharedPref")
    public void setExplicitSignOut(boolean explicitSignOut) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(EXPLICIT_SIGN_OUT, explicitSignOut);
        // commit writes to disk synchronously, which is why the lint warning is suppressed. The
        // date setter uses apply, which writes asynchronously.
        editor.commit();
    }

    public String getDailyRewardDate() {
        return preferences.getString(DAILY_REWARD_DATE, null);
    }

    public void setDailyRewardDate(String date) {
        preferences.edit().putString(DAILY_REWARD_DATE, date).apply();
    }

    public boolean isSignInProposeRequired() {
        // Returns true until setSignInProposeFalse has run. Nothing in this class sets it back to
        // true.
        return preferences.getBoolean(SIGN_IN_PROPOSE, true);
    }

    @SuppressLint("ApplySharedPref")
    public void setSignInProposeFalse() {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SIGN_IN_PROPOSE, false);
        editor.commit();
    }

    /**
     * The stored daily reward time, in milliseconds; read and written through any context, so the
     * time-change receiver can move it while the game is not running.
     */
    public static long getDailyRewardTimeleft(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(DAILY_REWARD_TIMELEFT, 0);
    }

    public static void setDailyRewardTimeleft(Context context, long timeleft) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(DAILY_REWARD_TIMELEFT, timeleft).apply();
    }

    private static SharedPreferences	preferences;

    private static final String PREFS_NAME = "DinHunter prefs";

    private static final String EXPLICIT_SIGN_OUT = "google_games_service_explicit_sign_out";
    private static final String SIGN_IN_PROPOSE = "google_games_sign_in";

    private static final String DAILY_REWARD_DATE = "daily_reward_date";
    private static final String DAILY_REWARD_TIMELEFT = "daily_reward_timeleft";

}
