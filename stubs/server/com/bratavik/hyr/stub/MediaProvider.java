// Stand-in for the device's media provider (authority "media"), which the host here, Robolectric, lacks. An app that
// targets below SDK 30 has the file:// EXTRA_OUTPUT of ACTION_IMAGE_CAPTURE turned into a media URI by the provider's
// "scan_file" call; this one answers with the scanned file's own URI, so the file URI is kept as it is.
package com.bratavik.hyr.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class MediaProvider extends ContentProvider {

    @Override
    public Bundle call(String method, String path, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        }
        return out;
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
