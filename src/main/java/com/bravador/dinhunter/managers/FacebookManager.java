/*
 * Forwards feed posting, log-in and log-out to a wrapper created once per manager, and declares
 * the native callbacks for login and logout. None of the shown methods reads or changes the fields
 * declared below.
 */
package com.bravador.dinhunter.managers;

import com.bravador.dinhunter.Constants;
import com.bravador.dinhunter.utils.InternetUtils;

/**
 * Facebook manager; logging in, logging out and posting run through utils.FacebookWrapper.
 */
public final class FacebookManager extends ManagerBase implements Constants {
    private static final String TAG = FacebookManager.class.getSimpleName();

    private InternetUtils mInternet;
    private volatile boolean loggedIn = false;
    private String feedAttachment;
    private String feedDescription;
    private boolean needLogInWhilePosting = false;

    private final com.bravador.dinhunter.utils.FacebookWrapper mWrapper;

    /** Manager setup
     * @param managers
     */
    public FacebookManager(Managers managers) {
        super(managers);
        mWrapper = new com.bravador.dinhunter.utils.FacebookWrapper();
    }

    public native void nativeOnLogin();
    public native void nativeOnLogout();

    public void publishFeed(String attachment, String description) {
        // The wrapper receives the description first and the attachment second, the reverse of
        // this method's parameter order.
        mWrapper.publishFeed(description, attachment);
    }

    public void logIn() {
        mWrapper.logIn();
    }

    public void logOut() {
        mWrapper.logOut();
    }

}
