/*
 * Connects the GLSurfaceView render thread to the native game code. Surface creation makes a
 * native framebuffer, size changes go to nativeResize, and each frame calls nativeDrawFrame. The
 * main activity is read from the application once, at construction. clearInstances drops that
 * reference, and after that onDrawFrame does nothing. On the first drawn frame where the native
 * app reports itself initialized, loading completion is signalled once through the activity's
 * bGameLoaded flag. Life cycle stage strings are recorded on the application before and after
 * framebuffer creation.
 */
package com.bravador.dinhunter;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.bravador.dinhunter.managers.Managers;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DinHunterRenderer
        implements GLSurfaceView.Renderer
{
	private static final String TAG = DinHunterRenderer.class.getSimpleName();

	// native
	@WorkerThread
	public native void nativeOnTouchesBegan();

	@WorkerThread
	public native void nativeOnTouchesMoved();

	@WorkerThread
	public native void nativeOnTouchesEnd();

	@WorkerThread
	public native void nativeOnTouchesCancel();

	@WorkerThread
	public native void nativePushTouchEvent(float x, float y);

	/**
	 * Receives the width first. onSurfaceCreated always passes the larger side in that position.
	 */
	@WorkerThread
	private native void createFramebuffer(int width, int height);

	@WorkerThread
	private native void nativeResize(int w, int h);

	@WorkerThread
	private native void nativeDrawFrame();

	/**
	 * Becomes null after clearInstances, and onDrawFrame checks for that before any native call.
	 */
	private DinHunterAndroid dinHunterAndroid;
	private DinHunterApplication dinHunterApplication;

	DinHunterRenderer(Context context)
	{
		dinHunterApplication = (DinHunterApplication) context.getApplicationContext();
		// The application context has to implement both DinHunterApplication and Managers, or one
		// of these casts throws ClassCastException.
		dinHunterAndroid = ((Managers) context.getApplicationContext()).getMainActivity();
	}

	/** Called when the surface is created or recreated. */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// This is recorded before the null check, so the start marker is set even when creation
		// returns early. The Done marker is set only if createFramebuffer ran.
		dinHunterApplication.setLifeCycleStage(LIFE_CYCLE_STAGE_RENDERER_ON_SURFACE_CREATED);
		// If the activity has no view yet, no framebuffer is created for this surface.
		if (dinHunterAndroid.mGLView == null)
		{
			return;
		}

		final int width = dinHunterAndroid.mGLView.getWidth();
		final int height = dinHunterAndroid.mGLView.getHeight();

		Log.d(TAG, String.format("onSurfaceCreated: width: %d, height: %d", width, height));

		// Puts the dimensions in landscape order: a 1080x1920 view gives createFramebuffer(1920,
		// 1080). Equal sides take the else branch unchanged.
		if(width < height) {
			createFramebuffer(height, width);
		} else {
			createFramebuffer(width, height);
		}

		dinHunterApplication.setLifeCycleStage(LIFE_CYCLE_STAGE_RENDERER_ON_SURFACE_CREATED_DONE);
	}

	/** Called when the surface changed size. */
	@Override
	@WorkerThread
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		Log.d(TAG, String.format("onSurfaceChanged: width: %d, height: %d", width, height));
		// Unlike framebuffer creation, the sizes are passed in the order they are reported,
		// without swapping.
		nativeResize(width, height);
	}

	/** Called to draw the current frame. */
	@Override
	@WorkerThread
	public void onDrawFrame(GL10 gl)
	{
		// After clearInstances, frames are skipped completely, native drawing included.
		if (dinHunterAndroid == null)
		{
			return;
		}

		nativeDrawFrame();

		// Completion is reported only after a frame has been drawn. Setting bGameLoaded right
		// after it stops later frames from calling onLoadingCompleted again.
		if(dinHunterAndroid != null && !dinHunterAndroid.bGameLoaded && dinHunterAndroid.isNativeAppInitialized())
		{
			dinHunterAndroid.onLoadingCompleted();
			dinHunterAndroid.bGameLoaded = true;
		}
	}

	void clearInstances() {
		dinHunterAndroid = null;
	}

	private static final String LIFE_CYCLE_STAGE_RENDERER_ON_SURFACE_CREATED = "Renderer.onSurfaceCreated";
	private static final String LIFE_CYCLE_STAGE_RENDERER_ON_SURFACE_CREATED_DONE = "Renderer.onSurfaceCreated (Done)";
}
