/*
 * Appends one text line per call to per-user log files, kept in a separate folder for each day
 * under an "lbs" directory. All six writers share the static save switch, and each builds the day
 * folder name from the current month and day plus one of three suffixes: "baidu", "gd" or "msoso".
 * They then create that folder if needed and append to a file named after the userNo argument.
 * When external storage is mounted the folder sits under the public DCIM directory; otherwise a
 * fixed /udisk path is used. The three saveTxt methods prefix each line with a timestamp, while
 * saveBaidu, saveGd and saveSOSO write the text unchanged.
 */
package com.bratavik.hyr.driver.common.utils;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SaveTxtUtils {
    /**
     * Global switch read at the start of every writer in this class; true by default, and when
     * false each writer returns before reading the clock or touching storage.
     */
    public static boolean save = true;

    /**
     * Changes the shared switch for all six writers at once; calls that start afterwards see the
     * new value, and nothing already written is removed.
     */
    public static void setSaveStatus(boolean isOpen){
        save = isOpen;
    }

    /**
     * Appends "timestamp + str" to the userNo file in today's "baidu" folder, creating the folder
     * first; every failure is only printed, so the caller gets no signal that the line was lost.
     */
    @SuppressLint("SimpleDateFormat")
    public static void saveTxt(String userNo, String str){
        if (!save){
            return;
        }
        StringBuilder filename;
        Date nowdate = new Date();
        // A new formatter is made on each call; it uses the device's default time zone and locale,
        // and the pattern's fixed layout is what the split below depends on.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = format.format(nowdate);
        // Splitting "yyyy-MM-dd HH:mm:ss" on "-" yields three parts, [yyyy, MM, "dd HH:mm:ss"];
        // splitting the third on a space keeps dd, so time is the four digits MMdd.
        String[] sp = dateStr.split("-");
        String time = sp[1] + sp[2].split(" ")[0];
        FileOutputStream outputStream = null;
        // Any state other than MEDIA_MOUNTED, including read-only media, sends the write to the
        // fixed /udisk path in the else branch.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString().trim();
            // The folder name is MMdd followed by the suffix, so each day gets its own folder; the
            // year is not part of it, so the same month and day in different years share one
            // folder.
            filename = new StringBuilder(path + "/lbs/" + time.trim() + "baidu");
            File sdpath = new File(filename.toString());
            Log.e("sdpath", sdpath.toString());
            // mkdirs also creates the missing "lbs" parent; if the first call leaves nothing on
            // disk, the same path is rebuilt and creation is tried once more.
            if (!sdpath.exists()){
                sdpath.mkdirs();
                if (!sdpath.exists()){
                    Log.e("sdpath", "path exist");
                    filename = new StringBuilder(path + "/lbs/" + time.trim() + "baidu");
                    sdpath = new File(filename.toString());
                    if (!sdpath.exists()){
                        sdpath.mkdirs();
                    }

                }
            }else {
                Log.e("sdpath", "path not exist");
            }

            try {
                // Opening with append set to true creates the file on first use and adds to it
                // afterwards; if the folder still does not exist this throws
                // FileNotFoundException, which is caught below.
                outputStream = new FileOutputStream(filename + "/" + userNo, true);
                // The timestamp is joined to str with no separator, so "yyyy-MM-dd HH:mm:ss"
                // followed by "abc" becomes "...ss" + "abc"; each record ends in CRLF.
                StringBuilder line = new StringBuilder(dateStr + str + "\r\n");
                // getBytes() encodes with the platform default charset, so non-ASCII text in str
                // is stored in that encoding.
                outputStream.write(line.toString().getBytes());
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            } finally {
                // Reached even when write throws, so the stream opened above is still released;
                // any error here is only printed.
                try {
                    if (outputStream != null)
                        outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else {//没有插入外部存储磁盘~
            // java.io.File collapses the doubled slash, so this resolves to /udisk/lbs/MMddbaidu;
            // only one mkdirs attempt is made on this path.
            filename = new StringBuilder("/udisk//lbs/" + time + "baidu");
            File sdpath = new File(filename.toString());
            if (!sdpath.exists()){
                sdpath.mkdirs();
            }

            try {
                // Same append-or-create behaviour as the mounted branch, with the same userNo file
                // name inside the day folder.
                outputStream = new FileOutputStream(filename + "/" + userNo, true);
                StringBuilder line = new StringBuilder(dateStr + str + "\r\n");
                outputStream.write(line.toString().getBytes());
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            } finally {
                try {
                    if (outputStream != null)
                        outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Same flow as saveTxt, writing a timestamped line, but into the "gd" day folder and without
     * the Log output.
     */
    @SuppressLint("SimpleDateFormat")
    public static void saveTxtGD(String userNo, String str){
        if (!save){
            return;
        }
        StringBuilder filename;
        Date nowdate = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = format.format(nowdate);
        String[] sp = dateStr.split("-");
        // MMdd folder prefix, derived exactly as in saveTxt from the fixed date pattern.
        String time = sp[1] + sp[2].split(" ")[0];
        FileOutputStream outputStream = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString().trim();
            // The "gd" folder sits beside the "baidu" and "msoso" folders under the same lbs
            // parent, so one day can have up to three sibling folders.
            filename = new StringBuilder(path + "/lbs/" + time + "gd");
            File sdpath = new File(filename.toString());
            if (!sdpath.exists()){
                sdpath.mkdirs();
                if (!sdpath.exists()){
                    filename = new StringBuilder(path + "/lbs/" + time + "gd");
                    sdpath = new File(filename.toString());
                    if (!sdpath.exists()){
                        sdpath.mkdirs();
                    }

                }
            }
            try {
                // A missing folder or a bad userNo ends here as a printed FileNotFoundException,
                // and the line is dropped.
                outputStream = new FileOutputStream(filename + "/" + userNo, true);
                // Same unseparated timestamp prefix and CRLF ending as saveTxt.
                StringBuilder line = new StringBuilder(dateStr + str + "\r\n");
                outputStream.write(line.toString().getBytes());
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            } finally {
                try {
                    if (outputStream != null)
                        outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else {//没有插入外部存储磁盘~
            // Fallback path without mounted storage; the "gd" suffix keeps these lines apart from
            // the other two providers' folders.
            filename = new StringBuilder("/udisk//lbs/" + time + "gd");
            File sdpath = new File(filename.toString());
            if (!sdpath.exists()){
                sdpath.mkdirs();
            }
            try {
                outputStream = new FileOutputStream(filename + "/" + userNo, true);
                StringBuilder line = new StringBuilder(dateStr + str + "\r\n");
                outputStream.write(line.toString().getBytes());
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            } finally {
                try {
                    if (outputStream != null)
                        outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Same timestamped append as saveTxt, but targeting the "msoso" day folder.
     */
    @SuppressLint("SimpleDateFormat")
    public static void saveTxtSOSO(String userNo, String str){
        if (!save){
            return;
        }
        StringBuilder filename;
        Date nowdate = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = format.format(nowdate);
        String[] sp = dateStr.split("-");
        String time = sp[1] + sp[2].split(" ")[0];
        FileOutputStream outputStream = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString().trim();
            // Both the first attempt and the retry below build this identical msoso path.
            filename = new StringBuilder(path + "/lbs/" + time + "msoso");
            File sdpath = new File(filename.toString());
            if (!sdpath.exists()){
                sdpath.mkdirs();
                if (!sdpath.exists()){
                    filename = new StringBuilder(path + "/lbs/" + time + "msoso");
                    sdpath = new File(filename.toString());
                    if (!sdpath.exists()){
                        sdpath.mkdirs();
                    }

                }
            }
            try {
                outputStream = new FileOutputStream(filename + "/" + userNo, true);
                // Records written here start with the time; saveSOSO writes to the same folder
                // without it.
                StringBuilder line = new StringBuilder(dateStr + str + "\r\n");
                outputStream.write(line.toString().getBytes());
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            } finally {
                try {
                    if (outputStream != null)
                        outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else {//没有插入外部存储磁盘~
            // Fallback msoso folder under /udisk, created with a single mkdirs call.
            filename = new StringBuilder("/udisk//lbs/" + time + "msoso");
            File sdpath = new File(filename.toString());
            if (!sdpath.exists()){
                sdpath.mkdirs();
            }
            try {
                outputStream = new FileOutputStream(filename + "/" + userNo, true);
                StringBuilder line = new StringBuilder(dateStr + str + "\r\n");
                outputStream.write(line.toString().getBytes());
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            } finally {
                try {
                    if (outputStream != null)
                        outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    //百度GPS
    @SuppressLint("SimpleDateFormat")
    public static void saveBaidu(String userNo, String str){
        // Writes str as given, with no timestamp, into the same MMddbaidu folder and userNo file
        // that saveTxt uses, so raw and timestamped lines for one user and day end up interleaved
        // in a single file.
        if (!save){
            return;
        }
        StringBuilder filename;
        Date nowdate = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Here the formatted time is used only to derive the folder name; it is not written to the
        // file.
        String dateStr = format.format(nowdate);
        String[] sp = dateStr.split("-");
        String time = sp[1] + sp[2].split(" ")[0];
        FileOutputStream outputStream = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString().trim();
            filename = new StringBuilder(path + "/lbs/" + time + "baidu");
            File sdpath = new File(filename.toString());
            if (!sdpath.exists()){
                sdpath.mkdirs();
                if (!sdpath.exists()){
                    filename = new StringBuilder(path + "/lbs/" + time + "baidu");
                    sdpath = new File(filename.toString());
                    if (!sdpath.exists()){
                        sdpath.mkdirs();
                    }

                }
            }
            try {
                outputStream = new FileOutputStream(filename + "/" + userNo, true);
                // Only str and CRLF are written, so any time information must already be inside
                // str.
                StringBuilder line = new StringBuilder( str + "\r\n");
                outputStream.write(line.toString().getBytes());
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            } finally {
                try {
                    if (outputStream != null)
                        outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else {//没有插入外部存储磁盘~
            // Fallback folder matches saveTxt's, so both methods share the /udisk file as well.
            filename = new StringBuilder("/udisk//lbs/" + time + "baidu");
            File sdpath = new File(filename.toString());
            if (!sdpath.exists()){
                sdpath.mkdirs();
            }
            try {
                // On failure the exception is printed and the method returns normally with nothing
                // written.
                outputStream = new FileOutputStream(filename + "/" + userNo, true);
                StringBuilder line = new StringBuilder( str + "\r\n");
                outputStream.write(line.toString().getBytes());
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            } finally {
                try {
                    if (outputStream != null)
                        outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    //高德Gps
    @SuppressLint("SimpleDateFormat")
    public static void saveGd(String userNo, String str){

        // Untimestamped counterpart of saveTxtGD, appending to the same "gd" folder and userNo
        // file.
        if (!save){
            return;
        }
        StringBuilder filename;
        Date nowdate = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = format.format(nowdate);
        String[] sp = dateStr.split("-");
        String time = sp[1] + sp[2].split(" ")[0];
        FileOutputStream outputStream = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString().trim();
            // The retry below reuses this exact path; nothing else is tried if both mkdirs
            // attempts fail.
            filename = new StringBuilder(path + "/lbs/" + time + "gd");
            File sdpath = new File(filename.toString());
            if (!sdpath.exists()){
                sdpath.mkdirs();
                if (!sdpath.exists()){
                    filename = new StringBuilder(path + "/lbs/" + time + "gd");
                    sdpath = new File(filename.toString());
                    if (!sdpath.exists()){
                        sdpath.mkdirs();
                    }

                }
            }
            try {
                outputStream = new FileOutputStream(filename + "/" + userNo, true);
                // Raw text plus CRLF; saveTxtGD writes the timestamped form into the same file.
                StringBuilder line = new StringBuilder( str + "\r\n");
                outputStream.write(line.toString().getBytes());
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            } finally {
                try {
                    if (outputStream != null)
                        outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else {//没有插入外部存储磁盘~
            // Fallback "gd" folder under /udisk, matching saveTxtGD's path.
            filename = new StringBuilder("/udisk//lbs/" + time + "gd");
            File sdpath = new File(filename.toString());
            if (!sdpath.exists()){
                sdpath.mkdirs();
            }
            try {
                outputStream = new FileOutputStream(filename + "/" + userNo, true);
                StringBuilder line = new StringBuilder( str + "\r\n");
                outputStream.write(line.toString().getBytes());
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            } finally {
                try {
                    if (outputStream != null)
                        outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    //sOSOGPS
    @SuppressLint("SimpleDateFormat")
    public static void saveSOSO(String userNo, String str){
        // Untimestamped counterpart of saveTxtSOSO, sharing its "msoso" folder and per-user file.
        if (!save){
            return;
        }
        StringBuilder filename;
        Date nowdate = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = format.format(nowdate);
        String[] sp = dateStr.split("-");
        String time = sp[1] + sp[2].split(" ")[0];
        FileOutputStream outputStream = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString().trim();
            // Day folder MMddmsoso under DCIM/lbs, as built in saveTxtSOSO.
            filename = new StringBuilder(path + "/lbs/" + time + "msoso");
            File sdpath = new File(filename.toString());
            if (!sdpath.exists()){
                sdpath.mkdirs();
                if (!sdpath.exists()){
                    filename = new StringBuilder(path + "/lbs/" + time + "msoso");
                    sdpath = new File(filename.toString());
                    if (!sdpath.exists()){
                        sdpath.mkdirs();
                    }

                }
            }
            try {
                outputStream = new FileOutputStream(filename + "/" + userNo, true);
                // Only the caller's text is stored; a null str would be written as the four
                // letters "null".
                StringBuilder line = new StringBuilder( str + "\r\n");
                outputStream.write(line.toString().getBytes());
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            } finally {
                try {
                    if (outputStream != null)
                        outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else {//没有插入外部存储磁盘~
            // Fallback path used when external storage is not mounted; the folder is created on
            // demand.
            filename = new StringBuilder("/udisk//lbs/" + time + "msoso");
            File sdpath = new File(filename.toString());
            if (!sdpath.exists()){
                sdpath.mkdirs();
            }
            try {
                outputStream = new FileOutputStream(filename + "/" + userNo, true);
                // Same append-only CRLF record as in the mounted branch, encoded with the platform
                // default charset.
                StringBuilder line = new StringBuilder( str + "\r\n");
                outputStream.write(line.toString().getBytes());
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            } finally {
                try {
                    if (outputStream != null)
                        outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
