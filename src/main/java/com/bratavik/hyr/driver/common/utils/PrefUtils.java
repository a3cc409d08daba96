/*
 * Reads and writes single values in a named private SharedPreferences file; every call looks the
 * file up by name, and every save commits synchronously, so it blocks the calling thread until the
 * write finishes.
 */
package com.bratavik.hyr.driver.common.utils;

import android.content.Context;

public class PrefUtils {

    public static String getStringPreference(Context ctx, String file, String key, String def) {
        return ctx.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, def);
    }

    public static void saveStringPreferences(Context ctx, String file, String key, String value) {
        ctx.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * Reading a key that was stored as another type, such as a string saved with
     * saveStringPreferences, throws ClassCastException.
     */
    public static int getIntPreference(Context ctx, String file, String key, int def) {
        return ctx.getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, def);
    }

    public static void saveIntPreferences(Context ctx, String file, String key, int value) {
        ctx.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    public static void saveBooleanPreferences(Context ctx, String file, String key, boolean value) {
        ctx.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }
}
