/*
 * Writes error-level log lines, all under the one tag hyr_driver.
 */
package com.bratavik.hyr.driver.common.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "hyr_driver";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
