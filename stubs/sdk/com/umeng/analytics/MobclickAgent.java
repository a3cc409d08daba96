// Stand-in for the outside Umeng analytics SDK (com.umeng.analytics): records the calls in memory, sends nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {

    /** Calls made so far, e.g. "onEvent login" or "onPageStart LoginActivity". */
    public static final List<String> RECORDS = new ArrayList<String>();

    private static void record(String call, String name) {
        synchronized (RECORDS) {
            RECORDS.add(call + " " + name);
        }
    }

    public static void onPageStart(String page) {
        record("onPageStart", page);
    }

    public static void onPageEnd(String page) {
        record("onPageEnd", page);
    }

    public static void onResume(Context context) {
        record("onResume", context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        record("onPause", context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId) {
        record("onEvent", eventId);
    }
}
