/*
 * Robolectric checks of the start-up download. The first two tests launch the activity, take the
 * latest dialog as the download dialog, and drive it with the broadcasts the downloader sends,
 * idling the main looper after each so the receivers have run before any assertion. The third
 * checks the static expansion file helpers against an installed file.
 */
package com.bravador.dinhunter;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravador.dinhunter.expansions.DownloaderProgressDialog;
import com.bravador.dinhunter.expansions.ExpansionsDownloader;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The expansion file download at start, its dialog, and the file status helpers. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The download service telling the app of its state, as it does by broadcast. */
	private void downloaderSays(int state) {
		// Scoped to the app's package, with the state as an extra; the looper idle that follows
		// delivers it.
		app.sendBroadcast(new Intent("com.google.android.vending.expansion.downloader.STATE").setPackage(app.getPackageName()).putExtra("state", state));
		ShadowLooper.idleMainLooper();
	}

	private void downloaderProgress(long done, long total, long remainingMillis) {
		// Progress and total in bytes, time remaining in milliseconds.
		app.sendBroadcast(new Intent("com.google.android.vending.expansion.downloader.PROGRESS").setPackage(app.getPackageName())
				.putExtra("progress", done).putExtra("total", total).putExtra("remaining", remainingMillis));
		ShadowLooper.idleMainLooper();
	}

	private static String text(DownloaderProgressDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void theDialogFollowsTheDownloadStatesAndProgressAndTheGameStartsWhenItCompletes() throws Exception {
		final DinHunterAndroid activity = GameHost.launch().get();
		final DownloaderProgressDialog dialog = (DownloaderProgressDialog) ShadowDialog.getLatestDialog();
		final Button toggle = (Button) dialog.findViewById(R.id.download_pause_resume);

		downloaderSays(IDownloaderClient.STATE_DOWNLOADING);
		assertEquals(activity.getString(com.google.android.vending.expansion.downloader.R.string.state_downloading), text(dialog, R.id.download_status_text));
		// 40,000,000 of 160,000,000 bytes is 25 percent; sizes show in units of 1,048,576 bytes
		// with two decimals, 38.15 and 152.59; 125,000 ms is 125 s, shown as "2:05".
		downloaderProgress(40_000_000L, 160_000_000L, 125_000);
		assertEquals(25, ((ProgressBar) dialog.findViewById(R.id.download_progress_bar)).getProgress());
		assertEquals("38.15MB / 152.59MB", text(dialog, R.id.download_progress_text));
		assertEquals("2:05", text(dialog, R.id.download_speed));
		// Progress above the total is expected to show as a full bar of 100.
		downloaderProgress(200, 100, 0);
		assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.download_progress_bar)).getProgress());

		// Each pass resets to downloading and unpaused, so every pause state must on its own flip
		// the toggle to resume; afterwards the status is that of the last, need-wifi, state.
		for (int paused : new int[] {IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE, IDownloaderClient.STATE_PAUSED_ROAMING,
				IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE, IDownloaderClient.STATE_PAUSED_NEED_WIFI}) {
			downloaderSays(IDownloaderClient.STATE_DOWNLOADING);
			dialog.setPaused(false);
			downloaderSays(paused);
			assertEquals(activity.getString(R.string.download_resume), toggle.getText().toString());
		}
		assertEquals(activity.getString(com.google.android.vending.expansion.downloader.R.string.state_paused_wifi_unavailable), text(dialog, R.id.download_status_text));

		// Clearing first lets the check below see only engine lines recorded after completion.
		GameHost.clearEngine();
		downloaderSays(IDownloaderClient.STATE_COMPLETED);
		// Completion closes the dialog and runs startGame, which puts the GL view at index 0.
		assertFalse(dialog.isShowing());
		assertTrue(activity.getGlViewFrameLayout().getChildAt(0) instanceof DinHunterGLSurfaceView);
		// Queued render-thread work runs only when the test drains the queue.
		GameHost.runRenderQueue(activity);
		assertTrue(GameHost.engineLines().contains("engine: NetworkStateManager.onNetworkStateChanged(true)"));
	}

	@Test
	public void pauseResumeAndCancelGoToTheDownloaderAndCancelEndsTheGame() throws Exception {
		final DinHunterAndroid activity = GameHost.launch().get();
		final DownloaderProgressDialog dialog = (DownloaderProgressDialog) ShadowDialog.getLatestDialog();
		downloaderSays(IDownloaderClient.STATE_DOWNLOADING);
		final Button toggle = (Button) dialog.findViewById(R.id.download_pause_resume);
		// Enabled by hand so the clicks go through whatever the state set.
		toggle.setEnabled(true);

		toggle.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(com.google.android.vending.expansion.downloader.R.string.state_paused_by_request), text(dialog, R.id.download_status_text));
		assertEquals(activity.getString(R.string.download_resume), toggle.getText().toString());

		// Resuming is expected to end in the unlicensed failure, which disables the toggle and
		// titles the dialog with the error string.
		toggle.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed), text(dialog, R.id.download_status_text));
		assertFalse(toggle.isEnabled());
		assertEquals(activity.getString(R.string.error), shadowOf(dialog).getTitle().toString());

		// Cancel dismisses the dialog, and the dismissal callback finishes the activity.
		dialog.findViewById(R.id.download_cancel).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fileStatusIsReadableOrMissingAndAWrongSizeIsDeleted() throws Exception {
		final File file = GameHost.installExpansionFile();
		final int version = ResourcesConstants.EXPANSION_VERSION;
		// The main file's name puts the version and package between "main." and ".obb".
		assertEquals("main.595.com.bravador.dinhunterhd.obb", ExpansionsDownloader.getExpansionFileName(app, true, version));
		assertEquals(file.getPath(), ExpansionsDownloader.getExpansionFilePath(app, true, version));
		assertEquals(ExpansionsDownloader.ExpansionFileStatus.READABLE,
				ExpansionsDownloader.getExpansionFilesStatus(app, true, version, ResourcesConstants.EXPANSION_SIZE));
		assertTrue(ExpansionsDownloader.canWriteOBBFile(app));

		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			// Any size other than EXPANSION_SIZE makes the status helper report DOES_NOT_EXIST and
			// delete the file, as the next two assertions check.
			raf.setLength(10);
		}
		assertEquals(ExpansionsDownloader.ExpansionFileStatus.DOES_NOT_EXIST,
				ExpansionsDownloader.getExpansionFilesStatus(app, true, version, ResourcesConstants.EXPANSION_SIZE));
		assertFalse(file.exists());
	}
}
