package com.bravador.dinhunter;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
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

	/** Puts the expansion file where the store leaves it at install. */
	public static File installExpansionFile() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final File file = new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + context.getPackageName(),
				"main." + ResourcesConstants.EXPANSION_VERSION + "." + context.getPackageName() + ".obb");
		file.getParentFile().mkdirs();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(ResourcesConstants.EXPANSION_SIZE);
		}
		return file;
	}

	/** Starts the game as the launcher does. */
	public static ActivityController<DinHunterAndroid> launch() {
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
}
