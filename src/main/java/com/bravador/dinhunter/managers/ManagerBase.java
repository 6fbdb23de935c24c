/*
 * Base for managers that stores the shared Managers registry for subclasses. It implements every
 * Manager callback as doing nothing, returning false for the boolean callbacks and null for dialog
 * creation. Subclasses override selected hooks and call super, as NetworkStateManager does for
 * pause, resume and destroy.
 */
package com.bravador.dinhunter.managers;

import android.app.Dialog;
import android.content.Intent;

public abstract class ManagerBase implements Manager {
    /**
     * Set once in the constructor and null if the caller passes null, which is why
     * LoadingViewManager checks it before use.
     */
    protected final Managers mManagers;


    protected ManagerBase(final Managers managers) {
        mManagers = managers;
    }

    @Override
    public void applicationOnPostInitialize() {
    }

    @Override
    public void mainActivityOnActivityResult(final int requestCode, final int resultCode, final Intent data) {
    }

    @Override
    public boolean mainActivityOnBackPressed() {
        return false;
    }

    @Override
    public Dialog mainActivityOnCreateDialog(final int id) {
        // Null means this manager supplies no dialog for the given id.
        return null;
    }

    @Override
    public void mainActivityOnDestroy() {
    }

    @Override
    public void mainActivityOnPause() {
    }

    @Override
    public boolean mainActivityOnRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        return false;
    }

    @Override
    public void mainActivityOnResume() {
    }

    @Override
    public void mainActivityOnStart() {
    }

    @Override
    public void mainActivityOnStop() {
    }

    @Override
    public boolean mainActivityOnWindowFocusChanged(final boolean hasFocus) {
        return false;
    }
}
