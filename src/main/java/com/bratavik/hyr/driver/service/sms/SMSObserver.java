/*
 * Watches the SMS provider and reads the newest inbox row on each change, handling each row id at
 * most once. Passing the handler to super makes onChange run on the handler's thread, the same one
 * that receives the result.
 */
package com.bratavik.hyr.driver.service.sms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.bratavik.hyr.driver.R;

// 短信变化时取收件箱最新一条，是验证码短信才以 what=5 交给 handler（LoginActivity 自动填验证码）
public class SMSObserver extends ContentObserver {

    public static final int MSG_RECEIVED_SMS = 5;

    private static final Uri INBOX_URI = Uri.withAppendedPath(MessageConstant.CONTENT_URI, "inbox");

    private Context mContext;

    private ContentResolver mResolver;

    private Handler mHandler;

    private long mLastId = -1; // 一条短信会引起多次 onChange，只送一次

    public SMSObserver(Context ctx, ContentResolver resolver, Handler handler) {
        super(handler);
        mContext = ctx;
        mResolver = resolver;
        mHandler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        // Sorted newest first so moveToFirst lands on the latest SMS; a null cursor ends the call.
        Cursor c = mResolver.query(INBOX_URI, new String[] {"_id", "body"}, null, null, "date desc");
        if (c == null) {
            return;
        }
        try {
            if (c.moveToFirst() && c.getLong(0) != mLastId) {
                // Recorded before the body test, so an SMS that doesn't match is also skipped on
                // later onChange calls.
                mLastId = c.getLong(0);
                String body = c.getString(1);
                // Both resource strings must occur as case-sensitive substrings.
                if (body.contains(mContext.getString(R.string.sms_body_contain_authcode))
                        && body.contains(mContext.getString(R.string.sms_body_contain_company))) {
                    mHandler.obtainMessage(MSG_RECEIVED_SMS, new MessageItem(body)).sendToTarget();
                }
            }
        } finally {
            c.close();
        }
    }
}
