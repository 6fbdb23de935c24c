package com.bravador.dinhunter.managers;

import com.bravador.dinhunter.Constants;
import com.bravador.dinhunter.utils.InternetUtils;

/**
 * Facebook manager whose login and posting methods are empty in this file; only native callback
 * declarations are present.
 */
public final class FacebookManager extends ManagerBase implements Constants {
    private static final String TAG = FacebookManager.class.getSimpleName();

    private InternetUtils mInternet;
    /**
     * volatile so reads from other threads see the latest value without locking.
     */
    private volatile boolean loggedIn = false;
    private String feedAttachment;
    private String feedDescription;
    private boolean needLogInWhilePosting = false;

    /** Manager setup
     * @param managers
     */
    public FacebookManager(Managers managers) {
        super(managers);

    }

    public native void nativeOnLogin();
    public native void nativeOnLogout();

    public void publishFeed(String attachment, String description) {

    }

    public void logIn() {

    }

    public void logOut() {

    }

}
