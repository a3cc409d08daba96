/*
 * Keeps one boolean per screen class name in the private preferences file hyr_guide; a name that
 * was never marked reads as false.
 */
package com.bratavik.hyr.driver.common.utils;

import android.content.Context;

// 记录每个页面的引导图是否已显示过
public class GuideHelper {
    private static final String FILE = "hyr_guide";

    public static boolean activityIsGuided(Context ctx, String className) {
        return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(className, false);
    }

    public static void setIsGuided(Context ctx, String className) {
        // commit writes to disk before returning, so the flag is stored even if the process dies
        // right after.
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(className, true).commit();
    }
}
