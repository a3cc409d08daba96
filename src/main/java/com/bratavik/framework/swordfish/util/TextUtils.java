/*
 * Reads and writes UTF-8 text files at the root of external storage, and reports failures as short
 * toasts instead of throwing. readSDText returns the file's lines joined together, or an empty
 * string on any failure. writeSDText calls readSDText first, then rewrites the same file as the
 * old content, a comma, a newline and the new text, so each write keeps what was there before.
 * Both methods overwrite the shared sDpath field.
 */
package com.bratavik.framework.swordfish.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.apache.http.util.EncodingUtils;

public class TextUtils {
	private String sDpath;
	public static Context mycontext; 
	/**
	 * Each line read gets a newline after it, so a file holding lines "a" and "b" yields "a",
	 * newline, "b", newline. Unmounted storage, a directory path or a missing file each show a
	 * toast and return the empty string.
	 */
	public String readSDText(Context context,String filename) {
         String readStr = "";
         if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                sDpath = Environment.getExternalStorageDirectory()+"/"+filename;
            
            if(android.text.TextUtils.isEmpty(sDpath)){
                Toast.makeText(context, "路径为空，不存在", Toast.LENGTH_SHORT).show();
            }
            File file= new File(sDpath);
            
            if(file.isDirectory()){
                Toast.makeText(context, "该文件不存在", 1000).show();
            }else{
            try {
                InputStream inputStream= new FileInputStream(file);
                if(inputStream !=null){         
                    InputStreamReader inputStreamReader = null;
                    try {
                        inputStreamReader = new InputStreamReader(inputStream,"utf-8");                     
                    } catch (UnsupportedEncodingException e1) {
                        Toast.makeText(context, "未知的编码格式", Toast.LENGTH_SHORT).show();
                        e1.printStackTrace();
                    }
 
                    BufferedReader buffreader = new BufferedReader(inputStreamReader);
                    String line="";
                    try {
                        while((line = buffreader.readLine()) != null){
                            // Each line gets a newline appended because readLine strips line
                            // terminators.
                            readStr +=EncodingUtils.getString(line.getBytes("utf-8"), "utf-8")+"\n";
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                Toast.makeText(context, "文件没有找到", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
            }
    }else{
        Toast.makeText(context, "SD卡不可用", Toast.LENGTH_SHORT).show();     
    }

         return readStr;
	}
	
	/**
     *  SD卡写文件
     */
    public void writeSDText(String filename, String text, Context context){
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                sDpath = Environment.getExternalStorageDirectory()+"/"+filename;
        
                 if(android.text.TextUtils.isEmpty(sDpath)){
                    Toast.makeText(context, "路径不存在", Toast.LENGTH_SHORT).show();
                }
                // A name not ending in .txt or .log gets .txt appended, so "notes" becomes
                // "notes.txt" and "run.log" is kept.
                if(!filename.endsWith(".txt") && !filename.endsWith(".log")){
                    filename += ".txt" ;
                }
                File file = new File(Environment.getExternalStorageDirectory()+"/"+filename);
                try {
                    // The old content must be read before the FileOutputStream opens, because
                    // opening it truncates the file. A file that does not exist yet reads as
                    // empty, so the first write stores a comma, a newline and the text.
                    String oldText = readSDText(context,filename);
                    OutputStream fOut = new FileOutputStream(file);
                    try {
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fOut,"UTF-8");
                        // With old content "a" plus a newline and new text "b", the file becomes
                        // "a", newline, comma, newline, "b".
                        outputStreamWriter.write(oldText+","+"\n"+text);
                        outputStreamWriter.close();
                    } finally {
                        fOut.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } 
        }else{
            Toast.makeText(context, "SD不可用", Toast.LENGTH_SHORT).show();
        }
    }

}
