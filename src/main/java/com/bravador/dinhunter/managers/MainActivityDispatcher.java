/*
 * Declares one method per main-activity event: activity result, back press, dialog creation,
 * permission results, window focus and the start, resume, pause, stop and destroy steps. An
 * implementing object forwards these events. Three of the methods return a boolean and one returns
 * a Dialog.
 */
package com.bravador.dinhunter.managers;

import android.app.Dialog;
import android.content.Intent;

public interface MainActivityDispatcher
 {
	public abstract void dispatchMainActivityOnActivityResult(int requestCode, int resultCode, Intent data);

	public abstract boolean dispatchMainActivityOnBackPressed();

	public abstract Dialog dispatchMainActivityOnCreateDialog(int id);

	public abstract void dispatchMainActivityOnDestroy();

	public abstract void dispatchMainActivityOnPause();

	public abstract boolean dispatchMainActivityOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

	public abstract void dispatchMainActivityOnResume();

	public abstract void dispatchMainActivityOnStart();

	public abstract void dispatchMainActivityOnStop();

	public abstract boolean dispatchMainActivityOnWindowFocusChanged(boolean hasFocus);
}
