/*
 * Converts dp to whole pixels, rounding half up: 3dp at density 1.5 gives 4.5 + 0.5 = 5.
 */
package com.bratavik.hyr.driver.common.utils;

import android.content.Context;

public class DisplayUtil {
    public static int dip2px(Context ctx, float dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
}
