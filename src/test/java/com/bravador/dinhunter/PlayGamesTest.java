/*
 * Robolectric tests of the Play Games integration: the one-time sign-in proposal, sign-in and
 * sign-out across start and stop, cancelled and failed sign-in screens, achievements, the social
 * button, and cloud saves that go through load, save, waiting for sign-in and conflict handling.
 * Sign-in is completed by answerSignInScreen, which finds the screen the helper started for a
 * result and feeds a result back to the activity. Results that reach the native side are read as
 * engine lines, and some tests wait for them because snapshot work finishes asynchronously.
 */
package com.bravador.dinhunter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravador.dinhunter.managers.GameServicesManager;
import com.bravador.dinhunter.managers.Managers;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LocalGamesActivity;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Play Games sign-in, achievements, the social button and cloud saves. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
	/**
	 * The application doubles as the Managers hub that gives access to every manager used below.
	 */
	private final Managers managers = (Managers) RuntimeEnvironment.getApplication();

	/** Plays the sign-in screen that the helper started, and hands its answer back to the game. */
	private static void answerSignInScreen(DinHunterAndroid activity, boolean signIn) {
		// The helper starts the sign-in screen through a posted step, so the looper is idled
		// before that start is read.
		ShadowLooper.idleMainLooper();
		final Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(LocalGamesActivity.class.getName(), screen.getComponent().getClassName());
		if (signIn) {
			// The screen activity runs only when agreeing. A cancel answers RESULT_CANCELED
			// without the screen ever being created.
			Robolectric.buildActivity(LocalGamesActivity.class, screen).create();
		}
		shadowOf(activity).receiveResult(screen, signIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Returns a loaded game whose player has already completed a user-started sign-in, so later
	 * steps start signed in.
	 */
	private DinHunterAndroid signedIn() throws Exception {
		final DinHunterAndroid activity = GameHost.launchLoaded();
		managers.getGameServicesManager().beginUserInitiatedSignIn();
		answerSignInScreen(activity, true);
		assertTrue(managers.getGameServicesManager().isSignedIn());
		return activity;
	}

	/**
	 * Matches whole messages only. "user id: " therefore matches the cleared id and not "user id:
	 * local-player".
	 */
	private static boolean crashReportsSay(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void signInIsProposedOnceAndAgreeingSignsTheLocalPlayerIn() throws Exception {
		final DinHunterAndroid activity = GameHost.launchLoaded();
		final GameServicesManager games = managers.getGameServicesManager();
		games.init();
		ShadowLooper.idleMainLooper();
		final AlertDialog proposal = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.sign_in_propose_message_0),
				((TextView) proposal.findViewById(R.id.sign_in_dialog_message)).getText().toString());
		// Agreeing clears the explicit sign-out flag before the sign-in screen is answered.
		proposal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(managers.getPreferences().isExplicitSignOut());
		answerSignInScreen(activity, true);
		assertTrue(games.isSignedIn());
		// A successful sign-in passes the player's id and name to crash reporting.
		assertTrue(crashReportsSay("user id: local-player"));
		assertTrue(crashReportsSay("user name: Local Player"));

		// Recorded dialogs are reset so that any new proposal would show up. A second init shows
		// none.
		ShadowDialog.reset();
		games.init();
		ShadowLooper.idleMainLooper();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void startConnectsUnlessSignedOutAndSignOutClearsTheUser() throws Exception {
		final DinHunterAndroid activity = signedIn();
		final GameServicesManager games = managers.getGameServicesManager();
		// Stopping the activity disconnects, and starting it again reconnects a player who has not
		// signed out.
		activity.onStop();
		assertFalse(games.isSignedIn());
		activity.onStart();
		ShadowLooper.idleMainLooper();
		assertTrue(games.isSignedIn());

		games.signOut();
		assertFalse(games.isSignedIn());
		// Signing out sets the explicit flag and clears the reported user id. After that, a
		// restart does not reconnect.
		assertTrue(managers.getPreferences().isExplicitSignOut());
		assertTrue(crashReportsSay("user id: "));
		assertFalse(Games.isLocalPlayerSignedIn(activity));
		activity.onStop();
		activity.onStart();
		ShadowLooper.idleMainLooper();
		assertFalse(games.isSignedIn());
	}

	@Test
	public void cancellingRecordsASignOutAndAFailedResolutionKeepsTheReason() throws Exception {
		final DinHunterAndroid activity = GameHost.launchLoaded();
		final GameServicesManager games = managers.getGameServicesManager();
		games.beginUserInitiatedSignIn();
		answerSignInScreen(activity, false);
		assertFalse(games.isSignedIn());
		// A cancelled sign-in screen counts as an explicit sign-out, not as an error.
		assertTrue(managers.getPreferences().isExplicitSignOut());
		assertFalse(games.hasSignInError());

		games.beginUserInitiatedSignIn();
		ShadowLooper.idleMainLooper();
		final Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		// RESULT_FIRST_USER is a failed resolution. The error keeps service code 4 together with
		// that activity result.
		shadowOf(activity).receiveResult(screen, Activity.RESULT_FIRST_USER, null);
		ShadowLooper.idleMainLooper();
		assertTrue(games.hasSignInError());
		assertEquals(4, games.getSignInError().getServiceErrorCode());
		assertEquals(Activity.RESULT_FIRST_USER, games.getSignInError().getActivityResultCode());
		// Known codes are shown by name with the number in brackets, and unknown codes as "Unknown
		// error code" plus the number.
		assertEquals("SIGN_IN_REQUIRED (4)", games.getSignInTextError(4));
		assertEquals("Unknown error code 99", games.getSignInTextError(99));
	}

	@Test
	public void achievementsOpenOnlyWhenSignedInAndASignOutThereDisconnects() throws Exception {
		final DinHunterAndroid activity = GameHost.launchLoaded();
		final GameServicesManager games = managers.getGameServicesManager();
		games.openAchievements();
		ShadowLooper.idleMainLooper();
		// Without sign-in, opening achievements only shows a toast.
		assertEquals("You are not signed-in!", ShadowToast.getTextOfLatestToast());

		games.beginUserInitiatedSignIn();
		answerSignInScreen(activity, true);
		games.openAchievements();
		final org.robolectric.shadows.ShadowActivity.IntentForResult achievements = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", achievements.intent.getAction());

		// This result from the achievements screen signs the player out and records the sign-out
		// as explicit.
		shadowOf(activity).receiveResult(achievements.intent, 10001, null);
		assertFalse(games.isSignedIn());
		assertTrue(managers.getPreferences().isExplicitSignOut());
	}

	@Test
	public void anAchievementIsUnlockedByIndexOnlyWhenSignedInAndOnline() throws Exception {
		final DinHunterAndroid activity = GameHost.launchLoaded();
		final GameServicesManager games = managers.getGameServicesManager();
		// Index 0 is sent before sign-in and index 1 while offline. Only index 2, sent online and
		// signed in, is stored, and it lands under ACHIEVEMENT_ID_3.
		games.unlockAchievement(0);
		games.beginUserInitiatedSignIn();
		answerSignInScreen(activity, true);
		GameHost.setOnline(false);
		games.unlockAchievement(1);
		GameHost.setOnline(true);
		games.unlockAchievement(2);
		ShadowLooper.idleMainLooper();
		assertEquals(Collections.singleton("achievement:ACHIEVEMENT_ID_3"),
				keysStartingWith(Games.store(activity).getAll().keySet(), "achievement:"));
	}

	/**
	 * The games store holds more than achievements, so keys are filtered by prefix before
	 * comparing.
	 */
	private static java.util.Set<String> keysStartingWith(java.util.Set<String> keys, String prefix) {
		final java.util.Set<String> found = new java.util.HashSet<>();
		for (String key : keys) {
			if (key.startsWith(prefix)) {
				found.add(key);
			}
		}
		return found;
	}

	@Test
	public void socialButtonShowsHidesAndAPressReachesTheEngine() throws Exception {
		final DinHunterAndroid activity = GameHost.launchLoaded();
		final FrameLayout layout = activity.getGlViewFrameLayout();
		// The social button is the last child added to the GL frame.
		final ImageView button = (ImageView) layout.getChildAt(layout.getChildCount() - 1);
		assertEquals(View.GONE, button.getVisibility());
		managers.getGameServicesManager().showSocialButton();
		// Showing and hiding are posted to the main thread, so the visibility changes only after
		// idling.
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, button.getVisibility());
		managers.getGameServicesManager().hideSocialButton();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, button.getVisibility());

		GameHost.clearEngine();
		// A press queues a native call on the render queue, which reaches the engine only once
		// that queue runs.
		button.performClick();
		GameHost.runRenderQueue(activity);
		assertEquals(Collections.singletonList("engine: GameServicesManager.nativeOnSocialButtonPressed()"), GameHost.engineLines());
	}

	@Test
	public void aSavedGameLoadsBackAndNothingSavedIsNotFound() throws Exception {
		final DinHunterAndroid activity = signedIn();
		managers.getGamesCloudManager().loadSavedGame();
		// With nothing saved, the load fails with 4000. The extra wait and queue run check that
		// this failure is reported just once.
		GameHost.awaitEngine(activity, "engine: GamesCloudManager.onLoadSnapshotFailed(4000)");
		Thread.sleep(200);
		GameHost.runRenderQueue(activity);
		List<String> engine = GameHost.engineLines();
		assertEquals(1, Collections.frequency(engine, "engine: GamesCloudManager.onLoadSnapshotFailed(4000)"));

		GameHost.clearEngine();
		managers.getGamesCloudManager().saveGame("trophies=3;rifle=1", "Hunt", 90);
		assertTrue(GameHost.awaitEngine(activity, "engine: GamesCloudManager.onSnapshotSaved()").contains("engine: GamesCloudManager.onSnapshotSaved()"));
		managers.getGamesCloudManager().loadSavedGame();
		engine = GameHost.awaitEngine(activity, "engine: GamesCloudManager.onSnapshotLoaded(\"trophies=3;rifle=1\")");
		assertTrue(engine.contains("engine: GamesCloudManager.onSnapshotLoaded(\"trophies=3;rifle=1\")"));
	}

	@Test
	public void withoutSignInTheLoadWaitsForTheNextSignIn() throws Exception {
		final DinHunterAndroid activity = GameHost.launchLoaded();
		GameHost.clearEngine();
		// Signed out, both calls fail at once with code 2.
		managers.getGamesCloudManager().saveGame("x", "Hunt", 1);
		managers.getGamesCloudManager().loadSavedGame();
		GameHost.runRenderQueue(activity);
		assertEquals(java.util.Arrays.asList("engine: GamesCloudManager.onSaveSnapshotFailed(2)", "engine: GamesCloudManager.onLoadSnapshotFailed(2)"),
				GameHost.engineLines());

		GameHost.clearEngine();
		managers.getGameServicesManager().beginUserInitiatedSignIn();
		answerSignInScreen(activity, true);
		// The pending load runs after the next sign-in and then finds nothing saved.
		assertTrue(GameHost.awaitEngine(activity, "engine: GamesCloudManager.onLoadSnapshotFailed(4000)").contains("engine: GamesCloudManager.onLoadSnapshotFailed(4000)"));
	}

	@Test
	public void aConflictResolvesToTheNewerSnapshotAndTheLoadReturnsIt() throws Exception {
		final DinHunterAndroid activity = signedIn();
		// getApiClient is private, so it is reached through reflection to act as a second device
		// on the same client.
		final Method apiClient = GameServicesManager.class.getDeclaredMethod("getApiClient");
		apiClient.setAccessible(true);
		final GoogleApiClient client = (GoogleApiClient) apiClient.invoke(managers.getGameServicesManager());

		managers.getGamesCloudManager().saveGame("first", "Hunt", 1);
		GameHost.awaitEngine(activity, "engine: GamesCloudManager.onSnapshotSaved()");
		// The other device opens the snapshot before this device's second save, so its copy is
		// based on the earlier version.
		final Snapshot otherDevice = Games.Snapshots.open(client, "dinhunter_sd", true).await().getSnapshot();
		GameHost.clearEngine();
		managers.getGamesCloudManager().saveGame("this device", "Hunt", 2);
		GameHost.awaitEngine(activity, "engine: GamesCloudManager.onSnapshotSaved()");
		// The short sleep makes the other device's commit strictly later than this device's save.
		Thread.sleep(5);
		otherDevice.getSnapshotContents().writeBytes("other device, later".getBytes());
		Games.Snapshots.commitAndClose(client, otherDevice, new SnapshotMetadataChange.Builder().build());
		managers.getGamesCloudManager().saveGame("this device, unresolved", "Hunt", 3);
		final String refused = "engine: GamesCloudManager.onSaveSnapshotFailed(4004)";
		// The third save meets the conflicting commit and is refused with 4004.
		assertTrue(GameHost.awaitEngine(activity, refused).contains(refused));

		managers.getGamesCloudManager().loadSavedGame();
		final String loaded = "engine: GamesCloudManager.onSnapshotLoaded(\"other device, later\")";
		// The conflict resolves to the newer snapshot, so the load returns the other device's
		// content.
		assertTrue(GameHost.awaitEngine(activity, loaded).contains(loaded));
	}
}
