/*
 * Stand-in for the studio's push-message library. The push server can't be reached here, so the
 * device never registers and the registration id stays empty, as the library reports before
 * registration.
 */
package com.bravador.gcmlib;

public final class GcmLib {
    private static GcmLib instance;

    private String regId = "";

    private GcmLib() {
    }

    public static synchronized GcmLib getInstance() {
        if (instance == null) {
            instance = new GcmLib();
        }
        return instance;
    }

    public String getRegId() {
        return regId;
    }
}
