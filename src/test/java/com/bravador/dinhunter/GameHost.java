package com.bravador.dinhunter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.bravador.dinhunter.utils.InternetUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.io.RandomAccessFile;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host's part under Robolectric: the store's expansion file, the launcher intent, and
 * the GL thread's calls to the renderer, which never gets a real surface here.
 */
public final class GameHost {
	private GameHost() {
	}

	/** As on a device, the public folders lie in the external storage. */
	private static void useDeviceStorage() {
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Puts the expansion file where the store leaves it at install. */
	public static File installExpansionFile() throws Exception {
		useDeviceStorage();
		final Context context = RuntimeEnvironment.getApplication();
		final File file = new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + context.getPackageName(),
				"main." + ResourcesConstants.EXPANSION_VERSION + "." + context.getPackageName() + ".obb");
		file.getParentFile().mkdirs();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(ResourcesConstants.EXPANSION_SIZE);
		}
		return file;
	}

	/** Starts the game as the launcher does, in a process of its own. */
	public static ActivityController<DinHunterAndroid> launch() throws Exception {
		useDeviceStorage();
		final Field offers = InternetUtils.class.getDeclaredField("instance");
		offers.setAccessible(true);
		offers.set(null, null);
		clearEngine();
		final Context context = RuntimeEnvironment.getApplication();
		final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		final ActivityController<DinHunterAndroid> controller = Robolectric.buildActivity(DinHunterAndroid.class, intent).setup();
		controller.get().onWindowFocusChanged(true);
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** The GL thread's part: surface created and changed, then frames. */
	public static void playSurface(DinHunterAndroid activity, int width, int height, int frames) throws Exception {
		final DinHunterRenderer renderer = activity.mGLView.getRenderer();
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, width, height);
		drawFrames(activity, frames);
	}

	public static void drawFrames(DinHunterAndroid activity, int frames) throws Exception {
		for (int i = 0; i < frames; i++) {
			activity.mGLView.getRenderer().onDrawFrame(null);
			runRenderQueue(activity);
		}
	}

	/** Waits until everything queued on the render thread so far has run, then idles the main thread. */
	public static void runRenderQueue(DinHunterAndroid activity) throws Exception {
		for (int round = 0; round < 3; round++) {
			final CountDownLatch done = new CountDownLatch(1);
			activity.mGLView.queueEvent(done::countDown);
			if (!done.await(10, TimeUnit.SECONDS)) {
				throw new IllegalStateException("render thread did not run its queue");
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/** What the engine stand-in heard, line by line, since the last clearEngine. */
	public static List<String> engineLines() throws Exception {
		final String path = System.getenv("ENGINE_LOG");
		if (path == null || !new File(path).exists()) {
			return new ArrayList<>();
		}
		return Files.readAllLines(new File(path).toPath());
	}

	public static void clearEngine() {
		final String path = System.getenv("ENGINE_LOG");
		if (path != null) {
			new File(path).delete();
		}
	}

	/** Connects or cuts every network of the device. */
	public static void setOnline(boolean online) {
		final Context context = RuntimeEnvironment.getApplication();
		final ShadowConnectivityManager shadow = Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo wifi = null;
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			wifi = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
			shadow.setNetworkInfo(type, wifi);
		}
		shadow.setActiveNetworkInfo(online ? wifi : null);
	}

	/** Launches the game and draws a first frame, so loading is completed. */
	public static DinHunterAndroid launchLoaded() throws Exception {
		installExpansionFile();
		final DinHunterAndroid activity = launch().get();
		playSurface(activity, 1080, 1920, 1);
		return activity;
	}

	/** Answers the activity's last permission request as the system does; returns the permission asked for. */
	public static String answerPermissionRequest(DinHunterAndroid activity, boolean granted) {
		final ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
		if (granted) {
			Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		}
		ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
		return request.requestedPermissions[0];
	}

	/** Waits, running the main and render threads, until the engine heard the line. */
	public static List<String> awaitEngine(DinHunterAndroid activity, String line) throws Exception {
		for (int i = 0; i < 500; i++) {
			runRenderQueue(activity);
			if (engineLines().contains(line)) {
				break;
			}
			Thread.sleep(20);
		}
		return engineLines();
	}
}
