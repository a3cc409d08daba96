/*
 * Service that, while alive, receives push broadcasts through PushReceiver and hands every
 * location fix to a new SimpleSocketUploader thread. onDestroy unregisters the receiver and stops
 * the location client that onCreate set up. onBind returns null, so the service can be started but
 * not bound.
 */
package com.bratavik.hyr.driver.service.push;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.bratavik.hyr.driver.service.socket.SimpleSocketUploader;

/**
 * 后台服务：接收个推消息（注册PushReceiver），并把百度定位结果上传到GPS服务器
 */
public class PushService extends Service {

    private static final String ACTION_PUSH = "com.igexin.sdk.action.hyrdriver";

    private PushReceiver mPushReceiver;
    private LocationClient mLocationClient;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPushReceiver = new PushReceiver();
        registerReceiver(mPushReceiver, new IntentFilter(ACTION_PUSH));
        // 先补传之前未上传成功的位置
        SimpleSocketUploader.clearHistory(this, getFilesDir() + "/latlng.txt");
        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // One thread per fix, so several uploads can run at once and finish in any order.
                new SimpleSocketUploader(PushService.this, location).start();
            }
        });
        mLocationClient.start();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreate; unregistering a receiver that isn't
        // registered throws IllegalArgumentException.
        unregisterReceiver(mPushReceiver);
        mLocationClient.stop();
        super.onDestroy();
    }
}
