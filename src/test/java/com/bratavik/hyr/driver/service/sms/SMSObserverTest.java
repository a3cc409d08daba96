package com.bratavik.hyr.driver.service.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// 登录页注册的短信观察者：新短信到达时把收件箱最新一条验证码短信交给登录页的 handler，只交一次；别的短信不交
@RunWith(RobolectricTestRunner.class)
public class SMSObserverTest {

    // content://sms 的替身：一张 SQLite 表，/inbox 只含 type=1
    public static class SmsProvider extends ContentProvider {
        /**
         * Shared by the static helpers and the provider instance; inbox replaces it, so each test
         * starts from an empty table.
         */
        static SQLiteDatabase db;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
            // The caller's selection and its arguments are not passed on; only a path ending in
            // inbox narrows rows to type 1, and any other path returns every row.
            return db.query("sms", proj, "inbox".equals(uri.getLastPathSegment()) ? "type = 1" : null, null, null, null, sort);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** An empty SMS inbox behind content://sms. */
    public static void inbox() {
        // A null path gives an in-memory database that lives only as long as this object.
        SmsProvider.db = SQLiteDatabase.create(null);
        SmsProvider.db.execSQL("create table sms (_id integer primary key, body text, date integer, type integer)");
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
    }

    public static void sms(int id, String body, long date, int type) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("body", body);
        v.put("date", date);
        v.put("type", type);
        SmsProvider.db.insert("sms", null, v);
    }

    @Test
    public void newestCodeSmsReachesHandlerOnce() {
        inbox();
        sms(1, "【货运人】您的验证码:111111，5分钟内有效", 1000, 1);

        final List<Message> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            // Message.obtain(msg) keeps a copy, since the looper recycles the original once
            // handleMessage returns.
            @Override public void handleMessage(Message msg) { got.add(Message.obtain(msg)); }
        };
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        SMSObserver observer = new SMSObserver(RuntimeEnvironment.getApplication(), resolver, handler);
        resolver.registerContentObserver(MessageConstant.CONTENT_URI, true, observer); // 如 LoginActivity

        // A newer inbox row with no code message; after its change is announced the handler must
        // still have nothing.
        sms(2, "【某银行】您尾号1234的账户支出100元", 2000, 1);
        resolver.notifyChange(Uri.parse("content://sms/inbox/2"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, got.size());

        sms(3, "【货运人】您的验证码:654321，5分钟内有效", 3000, 1);
        // A sent row, type 2, newer than the code SMS; only a query through the inbox path leaves
        // it out.
        sms(4, "发出的短信", 4000, 2);
        resolver.notifyChange(Uri.parse("content://sms/inbox/3"), null);
        resolver.notifyChange(Uri.parse("content://sms/3"), null); // 同一条短信的又一次通知
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, got.size());
        assertEquals(SMSObserver.MSG_RECEIVED_SMS, got.get(0).what);
        // LoginActivity.fillCode 的取法
        assertEquals("654321", ((MessageItem) got.get(0).obj).getBody().split(":")[1].substring(0, 6));
    }
}
