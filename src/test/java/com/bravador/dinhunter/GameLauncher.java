package com.bravador.dinhunter;

import android.app.Dialog;
import android.os.SystemClock;
import android.widget.TextView;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the game as a user would, inside Robolectric: the launcher intent with the expansion file
 * in place, the GL thread's surface and frames, one touch and one back key, then pause, resume and
 * finish. The app's log and the engine's lines go to the terminal.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
	public static void main(String[] args) {
		final Result result = new JUnitCore().run(GameLauncher.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.out.println(result.wasSuccessful() ? "The game ran." : "The game failed.");
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void play() throws Exception {
		ShadowLog.stream = System.out;
		if ("missing".equals(System.getProperty("expansion"))) {
			playWithoutExpansionFile();
			return;
		}
		GameHost.installExpansionFile();
		final ActivityController<DinHunterAndroid> controller = GameHost.launch();
		final DinHunterAndroid activity = controller.get();

		GameHost.playSurface(activity, 1080, 1920, 3);

		final long now = SystemClock.uptimeMillis();
		activity.mGLView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
		activity.mGLView.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 120, 210, 0));
		activity.mGLView.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 120, 210, 0));
		GameHost.runRenderQueue(activity);

		activity.onBackPressed();
		GameHost.runRenderQueue(activity);

		controller.pause().resume();
		GameHost.drawFrames(activity, 1);
		controller.pause().stop().destroy();
		if (!activity.bGameLoaded) {
			throw new AssertionError("the game did not finish loading");
		}
	}

	/** Without the expansion file: the download dialog shows what the downloader says, and closing it ends the game. */
	private void playWithoutExpansionFile() throws Exception {
		final DinHunterAndroid activity = GameHost.launch().get();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("Download dialog: " + Shadows.shadowOf(dialog).getTitle() + ": "
				+ ((TextView) dialog.findViewById(R.id.download_status_text)).getText());
		dialog.onBackPressed();
		ShadowLooper.idleMainLooper();
		if (!activity.isFinishing()) {
			throw new AssertionError("closing the download dialog did not end the game");
		}
	}
}
