/*
 * Per-manager callbacks matching the dispatcher's events, plus an applicationOnPostInitialize
 * hook. ManagerBase gives every method a no-op default, so a manager overrides only the events it
 * needs.
 */
package com.bravador.dinhunter.managers;

import android.app.Dialog;
import android.content.Intent;

public interface Manager {
    void applicationOnPostInitialize();

    void mainActivityOnActivityResult(int requestCode, int resultCode, Intent data);

    boolean mainActivityOnBackPressed();

    Dialog mainActivityOnCreateDialog(int id);

    void mainActivityOnDestroy();

    void mainActivityOnPause();

    boolean mainActivityOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void mainActivityOnResume();

    void mainActivityOnStart();

    void mainActivityOnStop();

    boolean mainActivityOnWindowFocusChanged(boolean hasFocus);
}
