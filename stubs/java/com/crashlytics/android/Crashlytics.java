/*
 * Stand-in for the Crashlytics crash reporter. There is no report server here: user data, keys,
 * logs and exceptions are written to this device's log under the tag "Crashlytics", which is
 * where a reader finds them.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

public final class Crashlytics extends Fabric.Kit {
    private static final String TAG = "Crashlytics";
    private static Crashlytics instance;

    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    protected void onStart(Context context) {
        instance = this;
    }

    public static Crashlytics getInstance() {
        return instance;
    }

    /**
     * Writes to the device log instead of attaching the data to crash reports sent to a server;
     * nothing is written before onStart or while the core is disabled.
     */
    private static void report(String what) {
        if (instance != null && !instance.core.disabled) {
            Log.i(TAG, what);
        }
    }

    public void crash() {
        throw new RuntimeException("This is a crash");
    }

    public static void setUserIdentifier(String identifier) {
        report("user id: " + identifier);
    }

    public static void setUserEmail(String email) {
        report("user email: " + email);
    }

    public static void setUserName(String name) {
        report("user name: " + name);
    }

    public static void logException(Throwable throwable) {
        final StackTraceElement[] trace = throwable.getStackTrace();
        // Only the top stack frame is written; Crashlytics records the whole trace in a non-fatal
        // report.
        report("exception: " + throwable + (trace.length > 0 ? " at " + trace[0] : ""));
    }

    public static void log(String msg) {
        report("log: " + msg);
    }

    public static void log(int priority, String tag, String msg) {
        report("log " + priority + " " + tag + ": " + msg);
    }

    public static void setString(String key, String value) {
        report("key " + key + " = " + value);
    }

    public static void setBool(String key, boolean value) {
        report("key " + key + " = " + value);
    }

    public static void setDouble(String key, double value) {
        report("key " + key + " = " + value);
    }

    public static void setFloat(String key, float value) {
        report("key " + key + " = " + value);
    }

    public static void setInt(String key, int value) {
        report("key " + key + " = " + value);
    }

    public static void setLong(String key, long value) {
        report("key " + key + " = " + value);
    }

    public static final class Builder {
        private CrashlyticsCore core = new CrashlyticsCore.Builder().build();

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
