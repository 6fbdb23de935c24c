/*
 * Robolectric tests of the first launch from the launcher intent. With the expansion file
 * installed, the GL view, help layout and every manager getter are ready before any frame runs,
 * and one simulated surface session finishes loading exactly once. Without the file, the download
 * dialog reports the refused licence, no GL view exists, and backing out of the dialog finishes
 * the activity.
 */
package com.bravador.dinhunter;

import android.app.Dialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravador.dinhunter.expansions.DownloaderProgressDialog;
import com.bravador.dinhunter.managers.Managers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The launcher intent starts the game, with or without the expansion file. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchShowsTheGameCreatesTheManagersAndAFrameCompletesLoadingOnce() throws Exception {
		GameHost.installExpansionFile();
		final DinHunterAndroid activity = GameHost.launch().get();

		final FrameLayout glLayout = activity.getGlViewFrameLayout();
		assertTrue(glLayout.getChildAt(0) instanceof DinHunterGLSurfaceView);
		assertTrue(activity.getHelpLayout().isShown());
		final Managers managers = (Managers) RuntimeEnvironment.getApplication();
		// The application is the Managers hub, and it must point at this activity.
		assertTrue(managers.getMainActivity() == activity);
		for (java.lang.reflect.Method getter : Managers.class.getMethods()) {
			if (getter.getName().startsWith("get")) {
				assertNotNull(getter.getName(), getter.invoke(managers));
			}
		}
		assertFalse(activity.bGameLoaded);

		// Loading completes only when frames run on the surface. Until then the loaded flag stays
		// false.
		GameHost.playSurface(activity, 1080, 1920, 3);

		assertTrue(activity.bGameLoaded);
		assertEquals(View.GONE, activity.findViewById(R.id.spinner).getVisibility());
		int socialButtons = 0;
		for (int i = 0; i < glLayout.getChildCount(); i++) {
			socialButtons += glLayout.getChildAt(i) instanceof ImageView ? 1 : 0;
		}
		// The only ImageView among the GL frame's children is the social button.
		assertEquals(1, socialButtons);
		final List<String> engine = GameHost.engineLines();
		// The framebuffer stays 470 x 320 while the resize receives the full 1080 x 1920 surface.
		assertTrue(engine.contains("engine: DinHunterRenderer.createFramebuffer(470, 320)"));
		assertTrue(engine.contains("engine: DinHunterRenderer.nativeResize(1080, 1920)"));
		// Several frames run, but the completion message must be logged only once.
		int completions = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DinHunterAndroid")) {
			completions += item.msg.equals("Loading completed") ? 1 : 0;
		}
		assertEquals(1, completions);
	}

	@Test
	public void withoutTheExpansionFileTheDownloadDialogShowsTheRefusedLicenceAndClosingItEndsTheGame() throws Exception {
		// No expansion file is installed here, so launching leads to the download dialog instead
		// of the game view.
		final DinHunterAndroid activity = GameHost.launch().get();

		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DownloaderProgressDialog);
		assertTrue(dialog.isShowing());
		assertEquals(null, activity.mGLView);
		assertEquals(activity.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed),
				((TextView) dialog.findViewById(R.id.download_status_text)).getText().toString());
		// Pause/resume is disabled because a refused licence leaves nothing to resume.
		assertFalse(dialog.findViewById(R.id.download_pause_resume).isEnabled());

		dialog.onBackPressed();
		// Closing the dialog finishes the activity through a posted step, which runs when the
		// looper is idled.
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
	}
}
