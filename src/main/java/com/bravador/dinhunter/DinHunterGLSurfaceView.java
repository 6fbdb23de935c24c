/*
 * Renders the game with OpenGL ES 2 through a DinHunterRenderer and forwards touch input to it.
 * Touch handling runs on the UI thread and copies coordinates into final locals or arrays. It then
 * passes them to the GL thread with queueEvent, where each task pushes one or more points with
 * nativePushTouchEvent and then makes one began, moved, cancel or end call. The single-argument
 * constructor probes EGL for 24-bit depth, while the attribute-set constructor always asks for
 * 16-bit depth.
 */
package com.bravador.dinhunter;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class DinHunterGLSurfaceView extends GLSurfaceView {
    public DinHunterGLSurfaceView(final Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        setUpConfigChoser();
        mRenderer = new DinHunterRenderer(context);
        // Version, context preservation and config chooser are set first because GLSurfaceView
        // rejects these calls once setRenderer has started the GL thread.
        setRenderer(mRenderer);
    }

    public DinHunterGLSurfaceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

       setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        // RGBA at 8 bits each, 16-bit depth and no stencil, without the probe that
        // setUpConfigChoser does.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        mRenderer = new DinHunterRenderer(context);
        setRenderer(mRenderer);
    }
    private int pointerIndex = 0;
    /**
     * Reused across move events on the UI thread. Their contents are copied to arrays before
     * queueing because the next event clears them while the GL thread may still be running the
     * earlier task.
     */
    final ArrayList<Float> coordsXCache = new ArrayList<>(16);
    final ArrayList<Float> coordsYCache = new ArrayList<>(16);

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE : {

                coordsXCache.clear();
                coordsXCache.ensureCapacity(event.getPointerCount());
                coordsYCache.clear();
                coordsYCache.ensureCapacity(event.getPointerCount());
                for (int index = 0; index < event.getPointerCount(); index++) {
                    coordsXCache.add(event.getX(index));
                    coordsYCache.add(event.getY(index));
                }

                // Snapshot arrays are null when no pointers were read; with two fingers down each
                // has length 2, giving two pushes and one moved call.
                final Float[] coordsX = coordsXCache.isEmpty() ? null : coordsXCache.toArray(new Float[coordsXCache.size()]);
                final Float[] coordsY = coordsYCache.isEmpty() ? null : coordsYCache.toArray(new Float[coordsYCache.size()]);
                this.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (coordsX != null && coordsY != null) {
                            for (int index = 0; index < coordsX.length; index++) {
                                mRenderer.nativePushTouchEvent(coordsX[index], coordsY[index]);
                            }
                        }
                        // Called even when the arrays are null, so the renderer still sees a move
                        // with no pushed points.
                        mRenderer.nativeOnTouchesMoved();
                    }
                });
                return true;
                // A pressed gesture has started, the motion contains the initial starting location.
            }
            case MotionEvent.ACTION_DOWN:
                // A non-primary pointer has gone down.
                // The bits in getAction() indicate which pointer changed.
            case MotionEvent.ACTION_POINTER_DOWN: {
               // When a second finger goes down, getActionIndex is 1, so pointer 1's position is
               // sent, not the first finger's.
               pointerIndex = (event.getActionMasked() == MotionEvent.ACTION_DOWN) ? 0 : event.getActionIndex();
                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);

                this.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mRenderer.nativePushTouchEvent(x, y);
                        mRenderer.nativeOnTouchesBegan();
                    }
                });
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                pointerIndex = 0;
                final float x = event.getX();
                final float y = event.getY();

                this.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mRenderer.nativePushTouchEvent(x, y);
                        mRenderer.nativeOnTouchesCancel();
                    }
                });

                return true;
            }

            // A non-primary pointer has gone up. The bits in getAction() indicate which pointer changed.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {

                pointerIndex = (event.getActionMasked() == MotionEvent.ACTION_UP) ? 0 : event.getActionIndex();
                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);
                // Reset so the field never keeps a stale index between events.
                pointerIndex = 0;

                this.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mRenderer.nativePushTouchEvent(x, y);
                        mRenderer.nativeOnTouchesEnd();
                    }
                });
                return true;
            }
        }
        // Other actions are consumed but not forwarded; returning true keeps this view receiving
        // the rest of the gesture.
        return true;
    }

    public DinHunterRenderer getRenderer() {
        return this.mRenderer;
    }

    public DinHunterRenderer mRenderer;

    protected void setUpConfigChoser() {
        final int[] configSpec = this.filterConfigSpec(defaultConfig);
        final int[] numConfigs = new int[1];
        final EGL10 egl = (EGL10)EGLContext.getEGL();
        final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        // Each failing step (no display, failed initialize or query, or zero matches) falls back
        // to 16-bit depth; only a matching ES2 config with 24-bit depth selects 24.
        if(display == EGL10.EGL_NO_DISPLAY) {
            this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        } else if(!egl.eglInitialize(display, new int[2]) || !egl.eglChooseConfig(display, configSpec, null, 0, numConfigs)) {
            this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        } else if(numConfigs[0] <= 0) {
            // numConfigs[0] was filled by eglChooseConfig, which with a null config array and size
            // 0 only counts matches.
            this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        } else {
            this.setEGLConfigChooser(8, 8, 8, 8, 24, 0);
        }

    }

    // Replaces the terminating EGL_NONE with EGL_RENDERABLE_TYPE = ES2 and terminates again
    private int[] filterConfigSpec(int[] configSpec) {
        int len = configSpec.length;
        int[] newArr = new int[len + 2];
        // Requires configSpec to end with EGL_NONE; for the 13-entry defaultConfig, entries 0-11
        // are copied and entries 12-14 become the renderable type, the ES2 bit and EGL_NONE, 15 in
        // all.
        System.arraycopy(configSpec, 0, newArr, 0, len - 1);
        newArr[len - 1] = EGL10.EGL_RENDERABLE_TYPE;
        newArr[len] = EGL14.EGL_OPENGL_ES2_BIT;
        newArr[len + 1] = EGL10.EGL_NONE;
        return newArr;
    }

    /**
     * Attribute-value pairs ended by EGL_NONE, used only by the probe; the chooser itself is set
     * with explicit sizes.
     */
    protected static final int[] defaultConfig = new int[] {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 24, EGL10.EGL_STENCIL_SIZE, 0, EGL10.EGL_NONE};
}
