/*
 * Shows short toasts from either a text or a string resource id, always through the application
 * context.
 */
package com.bratavik.hyr.driver.common.utils;

import android.content.Context;
import android.widget.Toast;

// 用 Application context，网络回调里传入 Application 也能用
public class ToastUtils {

    public static void show(Context ctx, String msg) {
        Toast.makeText(ctx.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context ctx, int resId) {
        Toast.makeText(ctx.getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
    }
}
