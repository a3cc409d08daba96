/*
 * Formats the current time as text in fixed patterns with the China locale.
 */
package com.bratavik.framework.swordfish.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /** 当前时间 yyyy-MM-dd HH:mm:ss */
    public static String getTime() {
        return now("yyyy-MM-dd HH:mm:ss");
    }

    /** 今天 yyyy-MM-dd */
    public static String getDate() {
        return now("yyyy-MM-dd");
    }

    private static String now(String pattern) {
        // A new formatter is made on each call, so no SimpleDateFormat, which is not thread-safe,
        // is shared between threads.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
    }
}
