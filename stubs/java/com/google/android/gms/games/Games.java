/*
 * Stand-in for Play Games. There is no Play Games service here: one local player signs in on this
 * device, and achievements and saved games are kept in this device's storage for that player.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
    private static final String TAG = "PlayGames";
    static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
    private static final String SIGNED_IN = "signed_in";

    public static final Achievements Achievements = new Achievements();
    public static final Players Players = new Players();
    public static final Snapshots Snapshots = new Snapshots();

    private Games() {
    }

    /** This device's Play Games storage. */
    public static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("play-games-local", Context.MODE_PRIVATE);
    }

    public static boolean isLocalPlayerSignedIn(Context context) {
        return store(context).getBoolean(SIGNED_IN, false);
    }

    static void setLocalPlayerSignedIn(Context context, boolean signedIn) {
        store(context).edit().putBoolean(SIGNED_IN, signedIn).commit();
        Log.i(TAG, signedIn ? "local player signed in" : "local player signed out");
    }

    /** Throws as Play services does when a call is made on a client that is not connected. */
    public static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    public static void signOut(GoogleApiClient client) {
        checkConnected(client);
        setLocalPlayerSignedIn(client.getContext(), false);
    }

    public static final class Achievements {
        public Intent getAchievementsIntent(GoogleApiClient client) {
            checkConnected(client);
            return new Intent(ACTION_VIEW_ACHIEVEMENTS).setClass(client.getContext(), LocalGamesActivity.class);
        }

        public void unlock(GoogleApiClient client, String id) {
            checkConnected(client);
            store(client.getContext()).edit().putBoolean("achievement:" + id, true).apply();
            Log.i(TAG, "achievement unlocked: " + id);
        }
    }

    public static final class Players {
        public Player getCurrentPlayer(GoogleApiClient client) {
            checkConnected(client);
            return new Player("local-player", "Local Player");
        }
    }
}
