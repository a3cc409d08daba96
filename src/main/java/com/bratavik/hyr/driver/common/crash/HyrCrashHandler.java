/*
 * Process-wide handler for uncaught exceptions. init records the default handler that was
 * installed before and installs this singleton. On a crash it writes the thread name and stack
 * trace to a file, then hands the same exception to that earlier handler.
 */
package com.bratavik.hyr.driver.common.crash;

import android.content.Context;

import com.bratavik.framework.swordfish.util.TimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

// 崩溃日志写到 <外部files目录，无则 files>/crash/crash-<时间>.log，再交给原来的处理器
public class HyrCrashHandler implements Thread.UncaughtExceptionHandler {

    private static final HyrCrashHandler INSTANCE = new HyrCrashHandler();

    private Context mContext;

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static HyrCrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context ctx) {
        mContext = ctx;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) { // 重复 init 时不把自己当作上一个处理器
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // getExternalFilesDir returns null when external storage is unavailable, hence the
            // fallback to internal files.
            File dir = mContext.getExternalFilesDir("crash");
            if (dir == null) {
                dir = new File(mContext.getFilesDir(), "crash");
            }
            dir.mkdirs();
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".log";
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            out.write((TimeUtils.getTime() + " thread " + thread.getName() + "\n" + sw).getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when no default handler existed before init.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
