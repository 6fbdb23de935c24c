/*
 * Drives each game-screen feature under Robolectric, as the engine would call it, and checks the
 * effects: lines in the engine log, views, dialogs, toasts, and started activities and services.
 * Most tests first bring the game up through GameHost.launchLoaded, so the expansion file exists
 * and one frame has been drawn. Engine checks follow one order: clearEngine empties the log, the
 * action runs, runRenderQueue drains work posted to the GL thread, and engine() is compared with
 * the expected lines. ShadowLooper.idleMainLooper runs UI work that the managers post to the main
 * thread before its views are inspected.
 */
package com.bravador.dinhunter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravador.dinhunter.managers.DailyRewardService;
import com.bravador.dinhunter.managers.DifferentFeaturesManager;
import com.bravador.dinhunter.managers.LocalizationManager;
import com.bravador.dinhunter.managers.Managers;
import com.bravador.dinhunter.managers.TimeChangeBroadcastReciever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The game screen's jobs, each run as the engine would call it. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	/**
	 * The application object itself implements Managers, so the cast below gives access to every
	 * manager of the running game.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final Managers managers = (Managers) app;
	/**
	 * Captured per test instance, since JUnit builds a new instance for each test, so
	 * restoreLocale can undo the language test's changes.
	 */
	private final Locale defaultLocale = Locale.getDefault();

	@After
	public void restoreLocale() {
		// Locale.getDefault is JVM-wide, so a locale left set by one test would change the
		// language seen by every later test.
		Locale.setDefault(defaultLocale);
	}

	private static List<String> engine() throws Exception {
		return GameHost.engineLines();
	}

	@Test
	public void framesStopReachingTheEngineAfterClearInstancesAndTheConfigSpecAsksForES2() throws Exception {
		// launchLoaded has already created the surface once; creating it again should make the
		// renderer ask the engine for its framebuffer again.
		final DinHunterAndroid activity = GameHost.launchLoaded();
		final DinHunterRenderer renderer = activity.mGLView.getRenderer();
		renderer.onSurfaceCreated(null, null);
		assertTrue(engine().contains("engine: DinHunterRenderer.createFramebuffer(470, 320)"));

		GameHost.clearEngine();
		// After clearInstances a drawn frame must not produce any engine line, so the log stays
		// empty.
		renderer.clearInstances();
		renderer.onDrawFrame(null);
		assertEquals(0, engine().size());

		// filterConfigSpec is private, so it is reached through reflection.
		final Method filter = DinHunterGLSurfaceView.class.getDeclaredMethod("filterConfigSpec", int[].class);
		filter.setAccessible(true);
		final int[] spec = (int[]) filter.invoke(activity.mGLView, (Object) new int[] {12324, 8, 12325, 24, 12344});
		// The filter keeps the given pairs in order and inserts the pair 12352, 4 just before the
		// closing 12344, turning a five-entry spec into seven entries.
		assertArrayEquals(new int[] {12324, 8, 12325, 24, 12352, 4, 12344}, spec);
		// Only the length of the filtered default spec is pinned here, not its contents.
		assertEquals(15, ((int[]) filter.invoke(activity.mGLView, (Object) DinHunterGLSurfaceView.defaultConfig)).length);
	}

	@Test
	public void touchesReachTheEngineInOrderWithEveryPointer() throws Exception {
		final DinHunterAndroid activity = GameHost.launchLoaded();
		GameHost.clearEngine();
		final long t = SystemClock.uptimeMillis();
		final MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		props[1].id = 1;
		final MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		coords[0].x = 10; coords[0].y = 20; coords[1].x = 30; coords[1].y = 40;
		// ACTION_POINTER_INDEX_SHIFT is 8, so this is 256; OR-ed with ACTION_POINTER_DOWN (5) it
		// gives 261, which marks pointer index 1 as the one going down.
		final int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		activity.mGLView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
		activity.mGLView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | pointer1, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		activity.mGLView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		activity.mGLView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_UP | pointer1, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		activity.mGLView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 20, 0));
		activity.mGLView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 5, 6, 0));
		GameHost.runRenderQueue(activity);
		// Trace of the expected lines: DOWN pushes only (10, 20); POINTER_DOWN pushes only the
		// pointer named by the action index, (30, 40); MOVE pushes every pointer, then one moved
		// call; POINTER_UP and UP each push the pointer leaving; CANCEL pushes its own point.
		// Every push comes before the call that reports it.
		assertEquals(Arrays.asList(
				"engine: DinHunterRenderer.nativePushTouchEvent(10, 20)", "engine: DinHunterRenderer.nativeOnTouchesBegan()",
				"engine: DinHunterRenderer.nativePushTouchEvent(30, 40)", "engine: DinHunterRenderer.nativeOnTouchesBegan()",
				"engine: DinHunterRenderer.nativePushTouchEvent(10, 20)", "engine: DinHunterRenderer.nativePushTouchEvent(30, 40)",
				"engine: DinHunterRenderer.nativeOnTouchesMoved()",
				"engine: DinHunterRenderer.nativePushTouchEvent(30, 40)", "engine: DinHunterRenderer.nativeOnTouchesEnd()",
				"engine: DinHunterRenderer.nativePushTouchEvent(10, 20)", "engine: DinHunterRenderer.nativeOnTouchesEnd()",
				"engine: DinHunterRenderer.nativePushTouchEvent(5, 6)", "engine: DinHunterRenderer.nativeOnTouchesCancel()"), engine());
	}

	@Test
	public void backKeyIsSwallowedByTheSpinnerForwardedByTheGalleryAndOtherwiseReachesTheEngine() throws Exception {
		final DinHunterAndroid activity = GameHost.launchLoaded();
		final View spinner = activity.findViewById(R.id.spinner);

		// While the spinner shows, the back key must be swallowed, so the engine log stays empty.
		activity.showSpinner();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, spinner.getVisibility());
		GameHost.clearEngine();
		activity.onBackPressed();
		GameHost.runRenderQueue(activity);
		assertEquals(0, engine().size());

		activity.hideSpinner();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, spinner.getVisibility());
		activity.onBackPressed();
		GameHost.runRenderQueue(activity);
		assertEquals(Arrays.asList("engine: DinHunterAndroid.nativeOnBackPressed()"), engine());

		// The read permission is granted first so showGallery opens the gallery directly instead
		// of asking for the permission.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		managers.getDifferentFeaturesManager().showGallery();
		ShadowLooper.idleMainLooper();
		GameHost.clearEngine();
		activity.onBackPressed();
		GameHost.runRenderQueue(activity);
		// With the gallery open the key still reaches the engine, and the gallery remains in the
		// layout afterwards.
		assertEquals(Arrays.asList("engine: DinHunterAndroid.nativeOnBackPressed()"), engine());
		assertNotNull(findGallery(activity));
	}

	@Test
	public void alertToastShowsTheMessageCentred() throws Exception {
		GameHost.launchLoaded();
		final Method show = managers.getInformationViewsManager().getClass().getDeclaredMethod("showAlertToast", String.class);
		show.setAccessible(true);
		show.invoke(managers.getInformationViewsManager(), "Trophy saved");
		ShadowLooper.idleMainLooper();
		assertEquals("Trophy saved", ShadowToast.getTextOfLatestToast());
		final Toast toast = ShadowToast.getLatestToast();
		assertEquals(Toast.LENGTH_LONG, toast.getDuration());
		// The platform draws text toasts itself from API 30 on, centred, and gives no view.
		if (toast.getView() != null) {
			// Masking with CENTER accepts a gravity that carries other bits as well, such as
			// CENTER_VERTICAL combined with others.
			assertEquals(Gravity.CENTER, ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getGravity() & Gravity.CENTER);
		}
	}

	@Test
	public void helpViewShowsOnTheRightLoadsTheGroupPageAndHides() throws Exception {
		final DinHunterAndroid activity = GameHost.launchLoaded();
		final RelativeLayout help = activity.getHelpLayout();
		managers.getHelpManager().showTutorial();
		ShadowLooper.idleMainLooper();
		// The help layout holds exactly one child, the WebView, while the tutorial shows.
		assertEquals(1, help.getChildCount());
		final WebView view = (WebView) help.getChildAt(0);
		assertEquals(View.VISIBLE, view.getVisibility());
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		// The view takes 65% of the GL frame's width, truncated to int; a 1000-pixel frame would
		// give 650.
		assertEquals((int) (activity.getGlViewFrameLayout().getWidth() * 0.65f), params.width);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);

		managers.getHelpManager().setTutorialGroup("weapons");
		ShadowLooper.idleMainLooper();
		// The group name becomes the page name inside the Help folder of the assets.
		assertEquals("file:///android_asset/Help/weapons.html", shadowOf(view).getLastLoadedUrl());

		managers.getHelpManager().hideTutorial();
		ShadowLooper.idleMainLooper();
		// Hiding removes the WebView from the layout rather than only making it invisible.
		assertEquals(0, help.getChildCount());
	}

	@Test
	public void networkStateReachesTheEngineOnResumeAndChangeAndOfflineNoticeIsSent() throws Exception {
		final DinHunterAndroid activity = GameHost.launchLoaded();
		// The same broadcast is sent twice: once while resumed, once while paused.
		final Intent change = new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("noConnectivity", true);
		GameHost.setOnline(false);
		GameHost.clearEngine();
		app.sendBroadcast(change);
		ShadowLooper.idleMainLooper();
		GameHost.runRenderQueue(activity);
		assertEquals(Arrays.asList("engine: NetworkStateManager.onNetworkStateChanged(false)"), engine());

		activity.onPause();
		GameHost.clearEngine();
		app.sendBroadcast(change);
		ShadowLooper.idleMainLooper();
		GameHost.runRenderQueue(activity);
		// While the activity is paused the change must not reach the engine.
		assertEquals(0, engine().size());

		GameHost.setOnline(true);
		// Resuming pushes the current state to the engine without any broadcast.
		activity.onResume();
		GameHost.runRenderQueue(activity);
		assertEquals(Arrays.asList("engine: NetworkStateManager.onNetworkStateChanged(true)"), engine());

		GameHost.setOnline(false);
		GameHost.clearEngine();
		assertFalse(managers.getInternetUtils().isOnline(true));
		assertFalse(managers.getInternetUtils().isOnline(false));
		// Both offline checks answer false, but only one offline notice reaches the engine, so
		// only one of the two flags asks for it.
		assertEquals(Arrays.asList("engine: InternetUtils.showOfflineNotification()"), engine());
	}

	@Test
	public void languagePassesEnFrEsDeAndGivesEnOtherwiseAndTheResourcesTakeIt() {
		final LocalizationManager localization = new LocalizationManager();
		for (String language : new String[] {"en", "fr", "es", "de"}) {
			Locale.setDefault(new Locale(language));
			// Each of the four supported languages is returned unchanged.
			assertEquals(language, localization.getNeededLanguage());
		}
		Locale.setDefault(Locale.ITALIAN);
		// Any other language, here Italian, falls back to English.
		assertEquals("en", localization.getNeededLanguage());
		Locale.setDefault(Locale.GERMAN);
		localization.chooseAppLanguage(app);
		// chooseAppLanguage writes the chosen language into the application's resource
		// configuration.
		assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void dailyRewardComesOnlyOnALaterDayAndOnline() throws Exception {
		GameHost.launchLoaded();
		// Right after launch no reward is due, and a repeated check changes nothing.
		assertFalse(managers.getDailyRewardManager().checkDailyReward());
		assertFalse(managers.getDailyRewardManager().checkDailyReward());
		managers.getPreferences().setDailyRewardDate("01-01-2000");
		// A stored date far in the past makes exactly one check succeed; that check stores a new
		// date, so the next one fails.
		assertTrue(managers.getDailyRewardManager().checkDailyReward());
		assertFalse(managers.getDailyRewardManager().checkDailyReward());

		managers.getPreferences().setDailyRewardDate("01-01-2000");
		GameHost.setOnline(false);
		assertFalse(managers.getDailyRewardManager().checkDailyReward());
		// Offline, the check fails and leaves the stored date as it was, so the reward stays due
		// for later.
		assertEquals("01-01-2000", managers.getPreferences().getDailyRewardDate());
	}

	@Test
	public void bootStartsTheRewardTimerAndOnlyABigClockJumpMovesTheRewardTime() throws Exception {
		final TimeChangeBroadcastReciever receiver = new TimeChangeBroadcastReciever();
		final ShadowApplication shadowApp = shadowOf(app);
		// currentSystemTime is static and shared with the receiver; resetting it to 0 lets the
		// loop below see the service's first tick.
		TimeChangeBroadcastReciever.currentSystemTime = 0;
		final ServiceController<DailyRewardService> timer = Robolectric.buildService(DailyRewardService.class).create();
		// Polls up to 500 × 20 ms, about 10 seconds, for the timer to write the time.
		for (int i = 0; i < 500 && TimeChangeBroadcastReciever.currentSystemTime == 0; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		timer.destroy();
		final long lastTick = TimeChangeBroadcastReciever.currentSystemTime;
		// After destroy the timer must stop: across a wait of more than 5 seconds the stored time
		// must not move.
		Thread.sleep(5200);
		ShadowLooper.idleMainLooper();
		assertEquals(lastTick, TimeChangeBroadcastReciever.currentSystemTime);

		receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// A boot broadcast must start the reward service.
		assertEquals(DailyRewardService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

		Preferences.setDailyRewardTimeleft(app, 1_000_000L);
		TimeChangeBroadcastReciever.currentSystemTime = System.currentTimeMillis() - 5 * 60 * 1000;
		// A gap of 5 minutes between the stored time and the wall clock counts as no jump: no
		// service restart, time left unchanged.
		receiver.onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
		assertNull(shadowApp.getNextStartedService());
		assertEquals(1_000_000L, Preferences.getDailyRewardTimeleft(app));

		TimeChangeBroadcastReciever.currentSystemTime = System.currentTimeMillis() - 60 * 60 * 1000;
		receiver.onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
		// A gap of an hour counts as a clock jump: the service is stopped and started again, and
		// the time left grows by the jump.
		assertEquals(DailyRewardService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
		assertEquals(DailyRewardService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		final long moved = Preferences.getDailyRewardTimeleft(app) - 1_000_000L;
		// The window of one extra minute leaves room for time passing during the test; for example
		// a 60 min 2 s jump adds 3,602,000 ms, which is inside the range.
		assertTrue(moved >= 60 * 60 * 1000 && moved < 61 * 60 * 1000);

		Preferences.setDailyRewardTimeleft(app, 1_000_000L);
		TimeChangeBroadcastReciever.currentSystemTime -= 20 * 60 * 1000;
		// Here both the stored time and the uptime clock move by 20 minutes, and the assertions
		// below expect this not to be treated as a jump.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(20));
		receiver.onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		assertNull(shadowApp.getNextStartedService());
		assertEquals(1_000_000L, Preferences.getDailyRewardTimeleft(app));
	}

	private static File screenshot(String name) {
		// Screenshots are expected in a folder under the public Pictures directory, which GameHost
		// points at the shadowed external storage.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Carnivores-DinHunter/" + name);
	}

	private static void awaitFile(File file) throws InterruptedException {
		// Waits up to about 10 seconds for a background save, then a little longer so that work
		// posted to the main thread afterwards, such as a toast, can run in the idle below.
		for (int i = 0; i < 500 && !file.exists(); i++) {
			Thread.sleep(20);
		}
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void screenshotIsSavedAsPngOnceTheStoragePermissionIsGrantedAndDroppedWhenDenied() throws Exception {
		final DinHunterAndroid activity = GameHost.launchLoaded();
		final DifferentFeaturesManager features = managers.getDifferentFeaturesManager();
		// A 4 × 4 image with 64 bytes gives 4 bytes per pixel.
		features.saveGameScreenshot(4, 4, ByteBuffer.allocate(64), "denied.png");
		ShadowLooper.idleMainLooper();
		// Without the permission the save asks for the write permission; here the request is
		// denied.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, GameHost.answerPermissionRequest(activity, false));
		// Gives any background write time to happen before the file's absence is checked.
		Thread.sleep(200);
		assertFalse(screenshot("denied.png").exists());

		features.saveGameScreenshot(4, 4, ByteBuffer.allocate(64), "granted.png");
		ShadowLooper.idleMainLooper();
		GameHost.answerPermissionRequest(activity, true);
		awaitFile(screenshot("granted.png"));
		assertTrue(screenshot("granted.png").exists());
	}

	@Test
	public void screenshotRationaleBadArgumentsAndAFailedSave() throws Exception {
		final DinHunterAndroid activity = GameHost.launchLoaded();
		final DifferentFeaturesManager features = managers.getDifferentFeaturesManager();
		final ByteBuffer pixels = ByteBuffer.allocate(4 * 4 * 4);
		try {
			// A zero width and a null buffer are rejected at once with IllegalArgumentException,
			// before any permission handling.
			features.saveGameScreenshot(0, 4, pixels, "x.png");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			features.saveGameScreenshot(4, 4, null, "x.png");
			fail();
		} catch (IllegalArgumentException expected) {
		}

		// When the system says a rationale should be shown, a dialog explaining the need appears
		// instead of a direct request.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		features.saveGameScreenshot(4, 4, ByteBuffer.allocate(64), "x.png");
		ShadowLooper.idleMainLooper();
		final AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.permissions_required_make_screenshot), shadowOf(rationale).getMessage().toString());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The subfolder does not exist, so the save fails; awaitFile then runs to its full
		// timeout, since the file never appears, and only serves as a wait for the failure toast.
		features.saveGameScreenshot(4, 4, ByteBuffer.allocate(64), "no-such-folder/x.png");
		awaitFile(screenshot("no-such-folder/x.png"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not save the screenshot: "));
	}

	private static Gallery findGallery(DinHunterAndroid activity) {
		// Scans only the direct children of the GL frame layout and returns the first Gallery, or
		// null when none is attached.
		for (int i = 0; i < activity.getGlViewFrameLayout().getChildCount(); i++) {
			if (activity.getGlViewFrameLayout().getChildAt(i) instanceof Gallery) {
				return (Gallery) activity.getGlViewFrameLayout().getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void galleryListsTheScreenshotsOpensOneThroughTheProviderAndHides() throws Exception {
		final DinHunterAndroid activity = GameHost.launchLoaded();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		final File shot = screenshot("hunt.png");
		shot.getParentFile().mkdirs();
		shot.createNewFile();
		// A viewer that handles content URIs of images is registered so the click below has an
		// activity to resolve to.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.viewer", "com.viewer.View"));
		final IntentFilter images = new IntentFilter(Intent.ACTION_VIEW, "image/*");
		images.addCategory(Intent.CATEGORY_DEFAULT);
		images.addDataScheme("content");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.viewer", "com.viewer.View"), images);

		managers.getDifferentFeaturesManager().showGallery();
		ShadowLooper.idleMainLooper();
		final Gallery gallery = findGallery(activity);
		assertEquals(View.VISIBLE, gallery.getVisibility());
		assertEquals(1, gallery.getAdapter().getCount());
		// The adapter's items are the screenshot files themselves.
		assertEquals(shot, gallery.getAdapter().getItem(0));

		gallery.performItemClick(null, 0, 0);
		final Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals("content", opened.getData().getScheme());
		// The file is shared through a content URI from the app's file provider, not as a file
		// path.
		assertEquals("com.bravador.dinhunterhd.screenshots-gallery.provider", opened.getData().getAuthority());

		managers.getDifferentFeaturesManager().hideGallery();
		ShadowLooper.idleMainLooper();
		// Hiding detaches the gallery from the layout.
		assertNull(findGallery(activity));

		shot.delete();
		managers.getDifferentFeaturesManager().showGallery();
		ShadowLooper.idleMainLooper();
		final Gallery empty = findGallery(activity);
		// With no screenshots the adapter still reports one item: the view carrying the no-photos
		// message.
		assertEquals(1, empty.getAdapter().getCount());
		final View message = empty.getAdapter().getView(0, null, empty);
		assertEquals(activity.getString(R.string.noPhotos), ((TextView) message).getText().toString());

		shot.createNewFile();
		managers.getDifferentFeaturesManager().mainActivityOnResume();
		// After a resume the list is read again, so the same position now gives an image view even
		// when the old message view is passed in for reuse.
		assertTrue(empty.getAdapter().getView(0, message, empty) instanceof ImageView);
	}

	@Test
	public void galleryWithoutThePermissionAsksAndTellsTheEngineWhenDenied() throws Exception {
		final DinHunterAndroid activity = GameHost.launchLoaded();
		// Without the read permission showGallery asks for it instead of opening.
		managers.getDifferentFeaturesManager().showGallery();
		ShadowLooper.idleMainLooper();
		GameHost.clearEngine();
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, GameHost.answerPermissionRequest(activity, false));
		GameHost.runRenderQueue(activity);
		// A denial is reported to the engine and no gallery is attached.
		assertEquals(Arrays.asList("engine: DifferentFeaturesManager.nativeOnGalleryShowFailed()"), engine());
		assertNull(findGallery(activity));
	}

	@Test
	public void moreGamesOpensTheStudioPageOnlyWhenABrowserExistsAndOnline() throws Exception {
		final DinHunterAndroid activity = GameHost.launchLoaded();
		// With no app able to open http links, more games is not offered.
		assertFalse(managers.getDifferentFeaturesManager().canShowMoreGames());

		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.browser", "com.browser.Main"));
		final IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
		browser.addDataScheme("http");
		browser.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.browser", "com.browser.Main"), browser);
		// The check is made on a manager built after the browser was registered.
		final DifferentFeaturesManager features = new DifferentFeaturesManager(managers);
		assertTrue(features.canShowMoreGames());

		GameHost.setOnline(false);
		features.showMoreGames();
		ShadowLooper.idleMainLooper();
		// Offline, nothing is started even with a browser present.
		assertNull(shadowOf(activity).getNextStartedActivity());

		GameHost.setOnline(true);
		features.showMoreGames();
		ShadowLooper.idleMainLooper();
		assertEquals("http://studio.example", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void migrateAlertShowsTheMessageWithItsLinkButtonWhenAHandlerExists() throws Exception {
		final DinHunterAndroid activity = GameHost.launchLoaded();
		managers.getDifferentFeaturesManager().showMigrateToDinhunterHDAlert();
		ShadowLooper.idleMainLooper();
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.dinhunterhd_migrate_message), shadowOf(alert).getMessage().toString());
		// Without an app handling https links the link button stays hidden.
		assertFalse(alert.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());

		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.android.vending", "com.android.vending.Details"));
		final IntentFilter store = new IntentFilter(Intent.ACTION_VIEW);
		store.addDataScheme("https");
		store.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.android.vending", "com.android.vending.Details"), store);
		managers.getDifferentFeaturesManager().showMigrateToDinhunterHDAlert();
		ShadowLooper.idleMainLooper();
		alert = (AlertDialog) ShadowDialog.getLatestDialog();
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// With a store handler present, the link button opens the migrate URL from the string
		// resources.
		assertEquals(activity.getString(R.string.dinhunterhd_migrate_url), shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
