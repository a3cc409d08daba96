// Test and start-command host: the app's own HyrApplication, with the stand-in backend (ApiServer) and GPS server
// (GpsServer) started on loopback and the app's settings pointed at them before HyrApplication starts; the device's
// media provider (MediaProvider) registered with the host.
package com.bratavik.hyr.stub;

import android.os.Looper;
import android.provider.MediaStore;

import com.bratavik.hyr.driver.HyrApplication;
import com.bratavik.hyr.driver.common.utils.PrefUtils;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class StubApplication extends HyrApplication {
    public static ApiServer api;
    public static GpsServer gps;

    @Override
    public void onCreate() {
        try {
            if (api != null) {
                api.stop();
                gps.stop();
            }
            api = new ApiServer(0);
            gps = new GpsServer(0);
            api.start();
            gps.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        PrefUtils.saveStringPreferences(this, "hyr_driver", "key_app_requesturl", api.url());
        PrefUtils.saveStringPreferences(this, "hyr_driver", "key_gps_host", "127.0.0.1");
        PrefUtils.saveIntPreferences(this, "hyr_driver", "key_gps_port", gps.port());
        super.onCreate();
    }

    /** Runs what the app's worker threads post to the main thread until done() or the time is up. */
    public static boolean settle(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
