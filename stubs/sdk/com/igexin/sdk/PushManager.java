// Stand-in for the outside Getui push SDK (com.igexin.sdk): turning push on hands the app a client id
// by the SDK's broadcast (action "com.igexin.sdk.action." + PUSH_APPID meta-data, extras action=10002, clientid).
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.UUID;

public class PushManager {

    private static final PushManager sInstance = new PushManager();

    private final String mClientId = UUID.randomUUID().toString().replace("-", "");
    private int mTurns;
    private volatile int mOnTurn; // 0 = push off

    public static PushManager getInstance() {
        return sInstance;
    }

    public void initialize(Context context) {
        // nothing to set up: the stand-in has no server connection
    }

    public synchronized void turnOnPush(Context context) {
        final Context app = context.getApplicationContext();
        final int turn = ++mTurns;
        mOnTurn = turn;
        // like the SDK, the client id arrives a moment later, after "connecting"
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    if (mOnTurn != turn) {
                        return;
                    }
                    String appId = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                            PackageManager.GET_META_DATA).metaData.getString("PUSH_APPID");
                    Intent intent = new Intent("com.igexin.sdk.action." + appId);
                    intent.putExtra("action", 10002);
                    intent.putExtra("clientid", mClientId);
                    app.sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void turnOffPush(Context context) {
        mOnTurn = 0;
    }
}
