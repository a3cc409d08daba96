/*
 * Writes verbose log messages under one fixed tag.
 */
package com.bratavik.framework.swordfish.util;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "swordfish";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }
}
