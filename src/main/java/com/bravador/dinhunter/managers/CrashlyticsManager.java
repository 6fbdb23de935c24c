/*
 * Wraps the Crashlytics SDK behind class-wide synchronized static helpers: init starts Fabric
 * once, and the rest forward user identity, custom keys, log lines and exceptions to Crashlytics,
 * with the identity and key setters echoing each call to logcat first. Constructing the manager
 * runs init with the given context, so later static calls reach an initialized SDK.
 * NonFatalException lets callers report a handled problem at a location they name, and
 * reportMemoryInfo gathers runtime, native heap and system memory figures into one Crashlytics log
 * line.
 */
package com.bravador.dinhunter.managers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public final class CrashlyticsManager extends ManagerBase
{
    private static final String TAG = CrashlyticsManager.class.getSimpleName();

    /**
     * Exception whose stack trace is a caller-chosen location instead of the place it was built,
     * so the report points at that class, method, file and line.
     */
    public static final class NonFatalException extends RuntimeException
    {
        public NonFatalException(final String declaringClass, final String methodName, final String fileName,
                                 final int lineNumber, final String message)
        {
            super(message);
            // Replaces the trace with one frame built from the arguments; because fillInStackTrace
            // below captures nothing, this frame is the whole trace.
            this.setStackTrace(new StackTraceElement[] {
                new StackTraceElement(declaringClass, methodName, fileName, lineNumber)
            });
        }

        /**
         * Returning this without walking the stack means the superclass constructor records no
         * real call site, which also skips that cost.
         */
        @Override
        public Throwable fillInStackTrace()
        {
            return this;
        }
    }

    public CrashlyticsManager(final Managers managers, final Context context)
    {
        super(managers);

        // Every construction calls init; the isInitialized check there keeps Fabric from being set
        // up a second time.
        init(context);
    }

    public synchronized static void init(final Context context)
    {
        if (!Fabric.isInitialized())
        {
            final CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder().disabled(false).build();
            final Crashlytics crashlytics = new Crashlytics.Builder().core(crashlyticsCore).build();

            Fabric.with(context, crashlytics);
        }
    }

    public synchronized static void crash()
    {
        Log.w(TAG, "crash!");

        final Crashlytics crashlytics = Crashlytics.getInstance();
        // If no Crashlytics instance is available, only the warning above is logged and nothing is
        // crashed.
        if (crashlytics != null)
        {
            crashlytics.crash();
        }
    }

    public synchronized static void setUserIdentifier(final String identifier)
    {
        Log.d(TAG, String.format("setUserIdentifier: userId: %s", identifier));
        Crashlytics.setUserIdentifier(identifier);
    }

    public synchronized static void setUserEmail(final String email)
    {
        Log.d(TAG, String.format("setUserEmail: userEmail: %s", email));
        Crashlytics.setUserEmail(email);
    }

    public synchronized static void setUserName(final String name)
    {
        Log.d(TAG, String.format("setUserName: userName: %s", name));
        Crashlytics.setUserName(name);
    }

    public synchronized static void resetUserIdentification()
    {
        Log.d(TAG, "resetUserIdentification");
        // Empty strings overwrite the earlier identity, so later reports carry no user id, email
        // or name.
        Crashlytics.setUserIdentifier("");
        Crashlytics.setUserEmail("");
        Crashlytics.setUserName("");
    }

    public synchronized static void logException(final Throwable throwable)
    {
        Crashlytics.logException(throwable);
    }

    public synchronized static void log(final String msg)
    {
        Crashlytics.log(msg);
    }

    public synchronized static void log(final int priority, final String tag, final String msg)
    {
        Crashlytics.log(priority, tag, msg);
    }

    public synchronized static void logNonFatalException(final String declaringClass, final String methodName, final String fileName,
                                                         final int lineNumber, final String message)
    {
        // For example ("Shop", "buy", "Shop.java", 42, msg) is reported as thrown at
        // Shop.buy(Shop.java:42) with msg as its message.
        Crashlytics.logException(new NonFatalException(declaringClass, methodName, fileName, lineNumber, message));
    }

    public synchronized static void setString(final String key, final String value)
    {
        Log.d(TAG, String.format("setString: key: %s, value: %s", key, value));
        Crashlytics.setString(key, value);
    }

    public synchronized static void setBool(final String key, final boolean value)
    {
        Log.d(TAG, String.format("setBool: key: %s, value: %b", key, value));
        Crashlytics.setBool(key, value);
    }

    public synchronized static void setDouble(final String key, final double value)
    {
        Log.d(TAG, String.format("setDouble: key: %s, value: %f", key, value));
        // %f uses the default locale and six decimals, so 1.5 is logged as 1.500000; Crashlytics
        // still receives the raw double.
        Crashlytics.setDouble(key, value);
    }

    public synchronized static void setFloat(final String key, final float value)
    {
        Log.d(TAG, String.format("setFloat: key: %s, value: %f", key, value));
        Crashlytics.setFloat(key, value);
    }

    public synchronized static void setInt(final String key, final int value)
    {
        Log.d(TAG, String.format("setInt: key: %s, value: %d", key, value));
        Crashlytics.setInt(key, value);
    }

    public synchronized static void setLong(final String key, final long value)
    {
        Log.d(TAG, String.format("setLong: key: %s, value: %d", key, value));
        Crashlytics.setLong(key, value);
    }

    // Gather and report memory info
    public synchronized void reportMemoryInfo()
    {
        // Stays null when there is no main activity, no ActivityManager or the lookup throws; the
        // report then shows 0 for available memory and threshold and false for low memory.
        ActivityManager.MemoryInfo memoryInfo = null;

        try
        {
            if (mManagers.getMainActivity() != null)
            {
                final ActivityManager activityManager =
                        (ActivityManager) mManagers.getMainActivity().getSystemService(Context.ACTIVITY_SERVICE);

                if (activityManager != null)
                {
                    memoryInfo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memoryInfo);
                }
            }
        }
        catch (Exception e)
        {
            // A failed lookup is reported but does not stop the runtime and native heap figures
            // from being logged below.
            Crashlytics.logException(e);
        }

        // Stays 0 below API 16, where MemoryInfo.totalMem is not available.
        long totalPhysicalMem = 0;

        // Check if this API method is allowed to be called
        if ((memoryInfo != null) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN))
        {
            totalPhysicalMem = memoryInfo.totalMem;
        }

        try
        {
            final Runtime runtime = Runtime.getRuntime();

            // Locale.ENGLISH fixes the %,d grouping so a value reads like 268,435,456 on every
            // device; the ten arguments must match the ten placeholders in order.
            final String infoString = String.format(
                    Locale.ENGLISH,
                    "RT [Total: %,d; Free: %,d; Max: %,d] Dbg.Native [Alloc: %,d; Free: %,d; Size: %,d] MemInfo [Total: %,d; Avail: %,d; Thresh: %,d; LowMem: %b];",

                    // Runtime info
                    runtime.totalMemory(),
                    runtime.freeMemory(),
                    runtime.maxMemory(),

                    // Native heap info
                    Debug.getNativeHeapAllocatedSize(),
                    Debug.getNativeHeapFreeSize(),
                    Debug.getNativeHeapSize(),

                    // Physical memory info
                    totalPhysicalMem,
                    (memoryInfo != null) ? memoryInfo.availMem : 0,
                    (memoryInfo != null) ? memoryInfo.threshold : 0,
                    (memoryInfo != null) && memoryInfo.lowMemory
            );

            // Sent through this class's log so the line is recorded in the Crashlytics log, not
            // only in logcat.
            log(Log.DEBUG, TAG, infoString);
        }
        catch (Exception e)
        {
            Crashlytics.logException(e);
        }
    }
}
