/*
 * Reads and writes string settings in one private SharedPreferences file, opened by name through
 * the given Context on each call.
 */
package com.sylavex;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's settings, in one private preferences file
 */
public final class PreferenceUtils {

    private static final String FILE_NAME = "sylavex_preferences";

    private PreferenceUtils() {
    }

    private static SharedPreferences preferences(final Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String read(final Context context, final String key, final String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void write(final Context context, final String key, final String value) {
        // apply queues the disk write asynchronously, so this returns before the value reaches
        // storage.
        preferences(context).edit().putString(key, value).apply();
    }
}
