/*
 * Robolectric tests for the game parts that run outside its screen: the reminder alarm and its
 * Notifier, the promotion notification controller with its queue, daily cap and polling service,
 * the promotion dialog, the bundle licence broadcasts, the move of old saved data, the
 * metadata-driven broadcast forwarder and the old more-games call. Each test builds its state
 * through the test application, system-service shadows and shared preferences. Two static
 * singletons are cleared before every test so that controller and queue state start fresh. Where
 * the code under test finishes on other threads, the tests wait by polling with short sleeps for a
 * stored count, a flag, a vanished folder or log lines.
 */
package com.bravador.dinhunter;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.appflood.AFNotificationService;
import com.appflood.core.AdQueue;
import com.appflood.core.ApiEndpoints;
import com.appflood.notification.NotificationActivity;
import com.appflood.notification.NotificationController;
import com.appflood.notification.NotificationDialog;
import com.appflood.util.DeviceInfo;
import com.appflood.util.PreferenceStore;
import com.bravador.dinhunter.managers.DifferentFeatures;
import com.bravador.dinhunter.utils.BundleChecker;
import com.bravador.dinhunter.utils.FileFactory;
import com.bravador.dinhunter.utils.Notifier;
import com.tapjoy.internal.MetaDataBroadcastReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Handlers and the other classes reached from outside the game screen. */
@RunWith(RobolectricTestRunner.class)
public class HandlersTest {
	/**
	 * Every test reaches services, preferences, broadcasts and package data through this one
	 * Robolectric application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Each test is a process of its own: AppFlood's singletons start anew. */
	@Before
	public void newProcess() {
		// Tests such as the service ones read the style, the initialized flag and the queued items
		// through getInstance, so an instance left by an earlier test would change what they see.
		ReflectionHelpers.setStaticField(NotificationController.class, "instance", null);
		ReflectionHelpers.setStaticField(AdQueue.class, "instance", null);
	}

	@Test
	public void reminderAlarmIsFifteenDaysAheadOfTheStartAndEachShowsTheNextOfThreeMessages() throws Exception {
		final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		final long before = System.currentTimeMillis();
		GameHost.installExpansionFile();
		GameHost.launch();
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		final ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// 15L keeps the product in long arithmetic: 15 * 24 * 60 * 60 * 1000 = 1,296,000,000 ms.
		// Because the bound is taken from the time read before launch, a trigger computed at any
		// later moment still passes.
		assertTrue(alarm.triggerAtTime >= before + 15L * 24 * 60 * 60 * 1000);
		assertEquals("com.bravador.dinHunter.notifierAlarm", shadowOf(alarm.operation).getSavedIntent().getAction());

		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		final List<String> titles = new ArrayList<>();
		// Four receives cycle through three messages, so the fourth shows the first text again.
		// Each receive replaces notification id 1 instead of adding another.
		for (int i = 0; i < 4; i++) {
			new Notifier().onReceive(app, new Intent("com.bravador.dinHunter.notifierAlarm"));
			final Notification shown = shadowOf(notifications).getNotification(1);
			titles.add(shown.extras.getString(Notification.EXTRA_TEXT));
			// A tap on any reminder must open the game activity itself.
			assertEquals(DinHunterAndroid.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		}
		assertEquals(Arrays.asList(app.getString(R.string.notificationText1), app.getString(R.string.notificationText2),
				app.getString(R.string.notificationText3), app.getString(R.string.notificationText1)), titles);
		// After four receives, exactly one alarm is still scheduled.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		// A stored counter of 7 lies outside the three messages. The next receive still shows the
		// first text and then stores 8.
		app.getSharedPreferences("notifierPrefs", 0).edit().putInt("notificationNumber", 7).commit();
		new Notifier().onReceive(app, new Intent("com.bravador.dinHunter.notifierAlarm"));
		assertEquals(app.getString(R.string.notificationText1), shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(8, app.getSharedPreferences("notifierPrefs", 0).getInt("notificationNumber", 0));
	}

	/**
	 * Builds the smallest queue item the controller uses: a name, a description and the click URL
	 * that a later tap opens.
	 */
	private static JSONObject promotion(String name) throws Exception {
		return new JSONObject().put("name", name).put("desc", "A game").put("click_url", "https://promo.example/" + name);
	}

	@Test
	public void promotionNotificationsShowQueuedItemsAtMostFiveADayAndDismissalsAndTapsSpaceThem() throws Exception {
		final NotificationController controller = NotificationController.getInstance();
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The style is set before initialize, and both must happen before any update can post.
		controller.setNotificationStyle(1);
		controller.initialize(app);
		assertTrue(controller.isInitialized());
		AdQueue.getInstance().items.add(promotion("first"));
		AdQueue.getInstance().items.add(promotion("second"));

		// The first update takes the first item off the queue, posts it, and records "1" as
		// today's count.
		controller.updateNotification(app);
		assertEquals(1, shadowOf(notifications).size());
		assertEquals("1", PreferenceStore.get(app, "count"));
		// A second update inside the display interval leaves the remaining item queued.
		controller.updateNotification(app);
		assertEquals(1, AdQueue.getInstance().items.size());

		// The notification's content intent is replayed into NotificationActivity. That activity
		// opens the item's click URL and finishes at once.
		final Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		final NotificationActivity opened = Robolectric.buildActivity(NotificationActivity.class, tap).create().get();
		assertEquals("https://promo.example/first", shadowOf(opened).getNextStartedActivity().getDataString());
		assertTrue(opened.isFinishing());
		// Opening the item does not lift the display interval, so the second item still waits.
		controller.updateNotification(app);
		assertEquals(1, AdQueue.getInstance().items.size());

		// An interval of -1 is always exceeded by the elapsed time, so the next update shows the
		// second item.
		ReflectionHelpers.setStaticField(NotificationController.class, "displayIntervalMillis", -1);
		controller.updateNotification(app);
		assertEquals(0, AdQueue.getInstance().items.size());
		// The click broadcast removes the posted notification. It is delivered only once the main
		// looper is idled.
		app.sendBroadcast(new Intent("com.appflood.af_click"));
		ShadowLooper.idleMainLooper();
		assertEquals(0, shadowOf(notifications).size());

		AdQueue.getInstance().items.add(promotion("third"));
		controller.updateNotification(app);
		assertEquals(1, shadowOf(notifications).size());
		// The cancel broadcast, unlike the click, leaves the posted notification in place.
		app.sendBroadcast(new Intent("com.appflood.af_cancel"));
		ShadowLooper.idleMainLooper();
		assertEquals(1, shadowOf(notifications).size());

		// A stored count of 5 reaches the daily limit, so the fourth item stays queued.
		PreferenceStore.put(app, "count", "5");
		AdQueue.getInstance().items.add(promotion("fourth"));
		controller.updateNotification(app);
		assertTrue(controller.isDailyLimitReached());
		assertEquals(1, AdQueue.getInstance().items.size());

		// A stored date two days back makes the next update start a new day. The count goes back
		// to "1" and the waiting item is shown.
		PreferenceStore.put(app, "date", String.valueOf(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
		controller.updateNotification(app);
		assertFalse(controller.isDailyLimitReached());
		assertEquals("1", PreferenceStore.get(app, "count"));
		assertEquals(0, AdQueue.getInstance().items.size());

		// With arguments 4 and 90, the start delay becomes 4 * 1000 = 4000 ms, the display
		// interval 90 * 1000 = 90000 ms, and the check interval comes out at 30000 ms.
		NotificationController.setTiming(4, 90);
		assertEquals(4000, AFNotificationService.startDelay);
		assertEquals(30000, AFNotificationService.checkInterval);
		assertEquals(90000, (int) ReflectionHelpers.getStaticField(NotificationController.class, "displayIntervalMillis"));
	}

	@Test
	public void aBannerPromotionShowsForAnAppWhoseLabelIsPlainText() throws Exception {
		// The label is set on both the application's own info and the package manager's copy, so a
		// plain-text label is found whichever one is read.
		for (ApplicationInfo info : new ApplicationInfo[] {app.getApplicationInfo(),
				shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo}) {
			// labelRes 0 means no resource label, so nonLocalizedLabel is the one used.
			info.labelRes = 0;
			info.nonLocalizedLabel = "Dino Hunt";
		}
		final NotificationController controller = NotificationController.getInstance();
		controller.setNotificationStyle(2);
		controller.initialize(app);
		AdQueue.getInstance().items.add(promotion("banner"));
		controller.updateNotification(app);
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void notificationServiceRestoresItsSettingsAndStopsWithoutALayoutForTheStyle() {
		// These stored values are what the service restores into ApiEndpoints and the controller
		// when it is created.
		PreferenceStore.put(app, "token", "t1");
		PreferenceStore.put(app, "static_url", "https://static.example/");
		PreferenceStore.put(app, "get_notification", "https://notify.example/");
		PreferenceStore.put(app, "noti_type", "2");
		final ServiceController<AFNotificationService> service = Robolectric.buildService(AFNotificationService.class).create();
		assertEquals("t1", ApiEndpoints.token);
		assertEquals("https://notify.example/", ApiEndpoints.notificationUrl);
		assertEquals(2, NotificationController.getInstance().getNotificationStyle());
		assertTrue(NotificationController.getInstance().isInitialized());
		// A service with a usable style (2) keeps running after create.
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();

		// The style is changed on the controller the previous service initialized. A new service
		// then finds no layout for style 3 and stops itself.
		NotificationController.getInstance().setNotificationStyle(3);
		final ServiceController<AFNotificationService> unstyled = Robolectric.buildService(AFNotificationService.class).create();
		assertTrue(shadowOf(unstyled.get()).isStoppedBySelf());
	}

	@Test
	public void notificationServicePollsOnItsTimerAndSlowsDownAtTheDailyLimit() throws Exception {
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A 1 s start delay and a 3 s display interval let the service's timer fire within the
		// wait below.
		NotificationController.setTiming(1, 3);
		AdQueue.getInstance().items.add(promotion("polled"));
		final ServiceController<AFNotificationService> service = Robolectric.buildService(AFNotificationService.class).create();
		// the tick posts the notification, then stores the day's count: wait for the count
		for (int i = 0; i < 300 && !"1".equals(PreferenceStore.get(app, "count")); i++) {
			// Waits up to 300 * 30 ms = 9 s for the count, so the notification check runs only
			// after the tick has fully finished.
			Thread.sleep(30);
		}
		assertEquals(1, shadowOf(notifications).size());

		// Forcing the count to the limit makes the next tick switch the service to its long
		// interval. The loop waits up to 9 s for that flag.
		PreferenceStore.put(app, "count", "5");
		for (int i = 0; i < 300 && !(boolean) ReflectionHelpers.getField(service.get(), "isLongInterval"); i++) {
			Thread.sleep(30);
		}
		assertTrue(NotificationController.getInstance().isDailyLimitReached());
		assertTrue((boolean) ReflectionHelpers.getField(service.get(), "isLongInterval"));
		service.destroy();
	}

	@Test
	public void promotionDialogIsNotCancelableShowsTheMessageAndItsButtonsCallTheListeners() {
		final DinHunterAndroid activity = Robolectric.buildActivity(DinHunterAndroid.class).get();
		// The screen size is set before the dialog is built, because the dialog sizes itself from
		// it. For 1280 x 720 the frame is 685 x 552.
		DeviceInfo.screenWidth = 1280;
		DeviceInfo.screenHeight = 720;
		final NotificationDialog dialog = new NotificationDialog(activity);
		final List<Integer> clicks = new ArrayList<>();
		// The same listener records both buttons, so the order of the which values shows which
		// view id maps to which button.
		final DialogInterface.OnClickListener record = (d, which) -> clicks.add(which);
		dialog.positiveListener = record;
		dialog.negativeListener = record;
		dialog.messageText.setText("Try our new game!");
		dialog.show();
		assertFalse(shadowOf(dialog).isCancelable());
		final ViewGroup content = (ViewGroup) dialog.messageText.getParent();
		assertEquals(685, ((ViewGroup) content.getParent()).getLayoutParams().width);
		assertEquals(552, ((ViewGroup) content.getParent()).getLayoutParams().height);
		// View 401 reports BUTTON_NEGATIVE and dismisses the dialog.
		content.findViewById(401).performClick();
		assertFalse(dialog.isShowing());
		// The dialog is shown again because the first click closed it.
		dialog.show();
		content.findViewById(402).performClick();
		assertEquals(Arrays.asList(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE), clicks);
	}

	@Test
	public void bundleCheckBroadcastsTheRequestAndTurnsResponsesIntoResults() {
		final List<String> results = new ArrayList<>();
		final BundleChecker checker = new BundleChecker(app, new BundleChecker.BundleCheckerCallback() {
			public void onBundleValid(String id, String bundlePath) { results.add("valid " + id + " " + bundlePath); }
			public void onBundleInvalid(String id, boolean retry) { results.add("invalid " + id + " " + retry); }
			public void onBundleError(String id) { results.add("error " + id); }
		});
		checker.checkBundles();
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the last broadcast is checked, since earlier broadcasts from the application may
		// also be recorded.
		assertEquals("com.bravador.dinhunter.LICENSE_CHECK", sent.get(sent.size() - 1).getAction());

		// Responses are delivered only after the receiver is registered. Broadcasts sent before
		// this point would be lost.
		checker.registerReceiver();
		// Each row is id, response and path. Six responses produce five results: a response
		// without an id yields nothing, and an id without a response counts as invalid without
		// retry.
		final String[][] responses = {{"pro", "LICENSE_OK", "/data/pro"}, {"pro", "LICENSE_RETRY", "/p"}, {"pro", "LICENSE_NOT_OK", "/p"},
				{"pro", "LICENSE_ERROR", "/p"}, {"pro", null, null}, {null, "LICENSE_OK", "/p"}};
		for (String[] response : responses) {
			final Intent intent = new Intent("com.bravador.dinhunter.BUNDLE_RESPONSE");
			if (response[0] != null) intent.putExtra("id", response[0]);
			if (response[1] != null) intent.putExtra("lvlResponse", response[1]).putExtra("path", response[2]);
			app.sendBroadcast(intent);
			// Idling after each send delivers the broadcasts one at a time, so the results list
			// keeps the row order.
			ShadowLooper.idleMainLooper();
		}
		assertEquals(Arrays.asList("valid pro /data/pro", "invalid pro true", "invalid pro false", "error pro", "invalid pro false"), results);
		checker.unregisterReceiver();
	}

	@Test
	public void oldDataIsMovedIntoTheAppsFilesByTheStartAndNothingHappensWithoutTheOldFolder() throws Exception {
		GameHost.installExpansionFile();
		// The old data lives in a hidden folder at the root of external storage, outside the app's
		// files directory.
		final File old = new File(Environment.getExternalStorageDirectory(), ".dinhunter");
		old.mkdirs();
		Files.write(new File(old, "CarnivoresData.dt").toPath(), "trophies".getBytes());
		final DinHunterAndroid activity = GameHost.launch().get();
		// The move runs off the main thread. This loop waits up to 500 * 20 ms = 10 s for the old
		// folder to disappear.
		for (int i = 0; i < 500 && old.exists(); i++) {
			Thread.sleep(20);
		}
		final File target = new File(activity.getFilesDir(), "CarnivoresData.dt");
		assertEquals("trophies", new String(Files.readAllBytes(target.toPath())));
		assertFalse(old.exists());

		target.delete();
		// Without the old folder a new run creates nothing. The 300 ms wait gives its thread time
		// to act.
		new FileFactory().startProcess();
		Thread.sleep(300);
		assertFalse(target.exists());

		old.mkdirs();
		Files.write(new File(old, "CarnivoresData.dt").toPath(), "trophies".getBytes());
		// A directory already sitting at the target path makes the move fail. The loop waits for
		// two FileFactory log lines, and the old file must then remain unchanged.
		target.mkdirs();
		ShadowLog.clear();
		new FileFactory().startProcess();
		for (int i = 0; i < 500 && ShadowLog.getLogsForTag("FileFactory").size() < 2; i++) {
			Thread.sleep(20);
		}
		assertEquals("trophies", new String(Files.readAllBytes(new File(old, "CarnivoresData.dt").toPath())));
	}

	public static class RecordingReceiver extends BroadcastReceiver {
		/**
		 * The forwarder creates its own receiver instances, so the intents that reach them are
		 * collected in a static list the test can read.
		 */
		static final List<Intent> received = new ArrayList<>();

		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	}

	public static class FailingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A receiver that throws shows that one failing entry does not stop delivery to the
			// others.
			throw new IllegalStateException("broken");
		}
	}

	@Test
	public void aBroadcastIsForwardedAsACopyToEachReceiverNamedInTheMetaData() {
		final ActivityInfo info = new ActivityInfo();
		info.name = MetaDataBroadcastReceiver.class.getName();
		info.packageName = app.getPackageName();
		info.metaData = new Bundle();
		// The metadata holds a receiver that throws, a class that does not exist, a working
		// receiver and a non-string value. Only the working receiver should be called.
		info.metaData.putString("a", FailingReceiver.class.getName());
		info.metaData.putString("b", "com.example.Missing");
		info.metaData.putString("c", RecordingReceiver.class.getName());
		info.metaData.putInt("d", 4);
		shadowOf(app.getPackageManager()).addOrUpdateReceiver(info);

		final Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test");
		new MetaDataBroadcastReceiver().onReceive(app, referrer);
		assertEquals(1, RecordingReceiver.received.size());
		final Intent copy = RecordingReceiver.received.get(0);
		assertEquals("utm_source=test", copy.getStringExtra("referrer"));
		// The forwarded copy carries the original extras and is addressed to the named receiver.
		assertEquals(new ComponentName(app, RecordingReceiver.class.getName()), copy.getComponent());
		// The incoming intent itself must stay without a component.
		assertNull(referrer.getComponent());
	}

	@Test
	public void theOldMoreGamesCallOpensTheStudioPageOnlyOnline() throws Exception {
		final DinHunterAndroid activity = GameHost.launchLoaded();
		// While offline the call starts no activity. Once online it opens the studio page.
		GameHost.setOnline(false);
		DifferentFeatures.getInstance().showMoreGames();
		assertNull(shadowOf(activity).getNextStartedActivity());
		GameHost.setOnline(true);
		DifferentFeatures.getInstance().showMoreGames();
		assertEquals("http://games-studio.example", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
