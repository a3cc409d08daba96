/*
 * Reads this app's versionName from the package manager.
 */
package com.bratavik.framework.swordfish.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageInfoUtils {

    /** 本应用的 versionName */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup returns an empty string instead of throwing.
            return "";
        }
    }
}
