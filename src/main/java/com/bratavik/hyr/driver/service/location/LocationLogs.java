/*
 * Writes and deletes location log files in the external storage root; both methods lock on the
 * class, so a write and a cleanup never overlap.
 */
package com.bratavik.hyr.driver.service.location;

import android.content.Context;
import android.os.Environment;

import com.bratavik.framework.swordfish.util.TextUtils;

import java.io.File;

// 定位日志（SD 卡根目录 Exec-*.txt / Latlng-*.txt），也在上传线程里调用：串行、不抛异常
public class LocationLogs {

    public static synchronized void writeSDText(String fileName, String content, Context ctx) {
        try {
            // Failures are printed and dropped so the calling thread keeps running.
            new TextUtils().writeSDText(fileName, content, ctx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void clearLogs() {
        // listFiles gives null when the directory can't be read; in that case nothing is deleted.
        File[] files = Environment.getExternalStorageDirectory().listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith("Exec-") || f.getName().startsWith("Latlng-")) {
                    f.delete();
                }
            }
        }
    }
}
