/*
 * Feeds GPS fixes through the shadow LocationManager to a running PushService and watches what
 * reaches the stub GPS server for the test phone and what is left in latlng.txt. track waits for
 * an exact number of points, and kept reads the file under the SimpleSocketUploader class lock.
 * Stub servers are stopped and replaced on the same port, so the app's configured GPS port keeps
 * pointing at them.
 */
package com.bratavik.hyr.driver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.baidu.location.BDLocation;
import com.bratavik.hyr.driver.HyrApplication;
import com.bratavik.hyr.driver.JobSupport;
import com.bratavik.hyr.driver.common.utils.PrefUtils;
import com.bratavik.hyr.driver.service.location.LocationPersistents;
import com.bratavik.hyr.driver.service.push.PushService;
import com.bratavik.hyr.driver.service.socket.SimpleSocketUploader;
import com.bratavik.hyr.stub.GpsServer;
import com.bratavik.hyr.stub.StubApplication;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

// 定位上传：离上次超过 1 公里的位置发到 GPS 服务器；服务器不通时存进 files/latlng.txt，服务再启动时补传
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApplication.class)
public class LocationJobTest {

    /**
     * Counts fixes across every test in the JVM. Its only job is to make fix times keep
     * increasing.
     */
    static int fixes;

    static void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // ++fixes increments before it is used, so the first fix is stamped base + 60000 ms and
        // the third base + 180000 ms.
        l.setTime(1433116800000L + ++fixes * 60000L); // a minute apart
        LocationManager lm = (LocationManager) HyrApplication.hyrApplication.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
    }

    static List<GpsServer.Point> track(int size) throws Exception {
        // Waits up to 10 s for at least size points, then asserts exactly size, so an extra upload
        // fails the test.
        StubApplication.settle(() -> StubApplication.gps.track(JobSupport.PHONE).size() >= size, 10000);
        List<GpsServer.Point> t = StubApplication.gps.track(JobSupport.PHONE);
        assertEquals(size, t.size());
        return t;
    }

    @Test
    public void farFixesReachGpsServerOrWaitInFileUntilServiceRestarts() throws Exception {
        JobSupport.signIn();
        ServiceController<PushService> service = Robolectric.buildService(PushService.class).create();
        fix(32.0415, 118.7781); // 南京
        assertEquals(118.7781, track(1).get(0).lng(), 1e-9);
        StubApplication.settle(() -> LocationPersistents.sLastLat == 32.0415, 10000); // the uploader took it as sent
        fix(32.0445, 118.7781); // ~330 m on: not sent
        fix(32.0615, 118.7781); // ~2.2 km on
        // Only two points arrive. The second is the fix 0.02° of latitude (about 2.2 km) from the
        // last sent one, while the 0.003° step (about 330 m) was dropped.
        GpsServer.Point p = track(2).get(1);
        assertEquals(32.0615, p.lat(), 1e-9);
        // A fix from the GPS provider is sent with BDLocation's GPS location type.
        assertEquals(BDLocation.TypeGpsLocation, p.locType());

        // GPS server down: the frame is kept in files/latlng.txt
        int port = StubApplication.gps.port();
        StubApplication.gps.stop();
        fix(32.1015, 118.7781);
        File saved = new File(HyrApplication.hyrApplication.getFilesDir(), "latlng.txt");
        StubApplication.settle(() -> saved.length() > 0, 10000);
        // The kept frame has |-separated fields, with longitude before latitude.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("|118.7781|32.1015|"));

        // server back, service started again: the kept frame is sent and the file removed
        StubApplication.gps = new GpsServer(port);
        StubApplication.gps.start();
        // Destroying the service and creating it again is what triggers the upload of kept frames.
        service.destroy();
        Robolectric.buildService(PushService.class).create();
        // The new server's track starts empty, so its first point must be the frame that was kept
        // in the file.
        assertEquals(32.1015, track(1).get(0).lat(), 1e-9);
        StubApplication.settle(() -> !saved.exists(), 10000);
        assertFalse(saved.exists());
    }

    // read under the uploader's lock, as the app's own readers and writers of the file do
    static String kept(File f) {
        synchronized (SimpleSocketUploader.class) {
            try {
                return new String(Files.readAllBytes(f.toPath()), "UTF-8");
            } catch (IOException gone) {
                // A missing file reads as empty, which is the state after the uploader has removed
                // it.
                return "";
            }
        }
    }

    @Test
    public void fixKeptWhileHistoryUploadsStaysInFile() throws Exception {
        JobSupport.signIn();
        // The stopped server's port is reused below as a port that nothing listens on.
        int dead = StubApplication.gps.port();
        StubApplication.gps.stop();
        ServiceController<PushService> service = Robolectric.buildService(PushService.class).create();
        File saved = new File(HyrApplication.hyrApplication.getFilesDir(), "latlng.txt");
        fix(31.2304, 121.4737); // 上海, server down: kept
        StubApplication.settle(() -> kept(saved).contains("|31.2304|"), 10000);

        // a GPS server whose connection queue is full: the history upload waits to connect
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            List<Socket> queued = new ArrayList<>();
            try {
                // At most ten sockets are opened. A SocketTimeoutException ends the loop once the
                // queue is full, so the app's next connect hangs.
                while (queued.size() < 10) {
                    queued.add(new Socket());
                    queued.get(queued.size() - 1).connect(slow.getLocalSocketAddress(), 300);
                }
            } catch (SocketTimeoutException full) {
            }
            // Points the app at the stalled server before the service restarts, so its history
            // upload blocks while connecting.
            PrefUtils.saveIntPreferences(HyrApplication.hyrApplication, "hyr_driver", "key_gps_port", slow.getLocalPort());
            service.destroy();
            Robolectric.buildService(PushService.class).create();
            // Gives the restarted service time to start the blocked history upload.
            Thread.sleep(1000);
            // meanwhile the next fix fails and is kept too
            PrefUtils.saveIntPreferences(HyrApplication.hyrApplication, "hyr_driver", "key_gps_port", dead);
            fix(31.3004, 121.4737);
            StubApplication.settle(() -> kept(saved).contains("|31.3004|"), 10000);
            new Thread(() -> {
                // Starts accepting connections, which lets the blocked upload connect and finish.
                // Closing the server socket at the end of the try block ends this thread through
                // an IOException.
                try {
                    while (true) slow.accept();
                } catch (IOException closed) {
                }
            }).start();
            // Waits up to 15 s for the uploaded history frame to leave the file.
            StubApplication.settle(() -> !kept(saved).contains("|31.2304|"), 15000);
            assertFalse(kept(saved).contains("|31.2304|"));
            // The fix that was appended during the upload must survive the file's cleanup.
            assertTrue(kept(saved).contains("|31.3004|"));
            for (Socket s : queued) s.close();
        }
    }
}
