/* Stand-in for AppFlood's key-value store, kept in the app's shared preferences. */
package com.appflood.util;

import android.content.Context;

public final class PreferenceStore {
    private static final String NAME = "appflood";

    private PreferenceStore() {
    }

    public static String get(Context context, String key) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static String getString(Context context, String key) {
        return get(context, key);
    }

    public static void put(Context context, String key, String value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
