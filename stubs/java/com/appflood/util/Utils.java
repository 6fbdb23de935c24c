/* Stand-in for AppFlood's small helpers: parsing, JSON reads and logging. */
package com.appflood.util;

import android.util.Log;

import org.json.JSONObject;

public final class Utils {
    private static final String TAG = "AppFlood";

    private Utils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static int toInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int getInt(String value, int defaultValue) {
        return toInt(value, defaultValue);
    }

    public static long getLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getString(JSONObject json, String key, String defaultValue) {
        return json.optString(key, defaultValue);
    }

    public static void logException(Throwable throwable, String message) {
        Log.e(TAG, message, throwable);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }
}
