/*
 * Setup and teardown contract for the managers: initialization with the main activity, a
 * late-initialize step, post-initialization given the GL surface view, shutdown, and a
 * lifecycle-stage string.
 */
package com.bravador.dinhunter.managers;

import android.opengl.GLSurfaceView;

import com.bravador.dinhunter.DinHunterAndroid;

public interface ManagersInit {
    String getLifeCycleStage();

    void initializeLateManagers();

    void initializeManagers(DinHunterAndroid mainActivity);

    void postInitialize(GLSurfaceView surfaceView);

    void setLifeCycleStage(String lifeCycleStage);

    void shutdownManagers();
}
