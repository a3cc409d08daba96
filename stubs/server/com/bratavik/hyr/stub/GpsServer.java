// Stand-in for the GPS collector server (raw TCP, 203.0.113.10:903 in the app) that takes the location frames
// "~2001&GPSDU&2|phone|time|lng|lat|speed|0|{map:baidu,loc_type:..,addr_str:..,radius:..}#"
// Test code: loopback only, never writes back, keeps each phone's track in memory.
package com.bratavik.hyr.stub;

import com.baidu.location.BDLocation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GpsServer {
    /** One stored fix; time as sent (yyyyMMddHHmmss), addr null when the app sent "null". */
    public record Point(String time, double lng, double lat, double speed, int locType, String addr) {}

    private static final Set<Integer> GOOD_FIX = Set.of(BDLocation.TypeGpsLocation, BDLocation.TypeNetWorkLocation, 66, 68);

    private final int wantPort;
    private final Map<String, List<Point>> tracks = new HashMap<>();
    private final List<Socket> sockets = new ArrayList<>();
    private ServerSocket server;

    /** port 0 = a free port. */
    public GpsServer(int port) {
        wantPort = port;
    }

    public void start() throws IOException {
        server = new ServerSocket(wantPort, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    synchronized (sockets) {
                        sockets.add(s);
                    }
                    daemon(() -> read(s));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        });
    }

    public void stop() throws IOException {
        server.close();
        synchronized (sockets) {
            for (Socket s : sockets) s.close();
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The phone's track in arrival order (empty when nothing came). */
    public synchronized List<Point> track(String phone) {
        return new ArrayList<>(tracks.getOrDefault(phone, List.of()));
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "gps-stub");
        t.setDaemon(true);
        t.start();
    }

    /** Splits the byte stream on '#'; a frame may arrive over several reads, many frames in one. */
    private void read(Socket s) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try (InputStream in = s.getInputStream()) {
            for (int n; (n = in.read(buf)) > 0; ) {
                for (int i = 0; i < n; i++) {
                    if (buf[i] == '#') {
                        frame(frame.toString(UTF_8));
                        frame.reset();
                    } else {
                        frame.write(buf[i]);
                    }
                }
            }
        } catch (IOException e) {
            // peer gone or server stopped
        }
        synchronized (sockets) {
            sockets.remove(s);
        }
    }

    private synchronized void frame(String f) {
        int start = f.indexOf('~');
        String[] x = start < 0 ? new String[0] : f.substring(start + 1).split("\\|", 8);
        if (x.length < 8 || !"2001&GPSDU&2".equals(x[0])) return;
        try {
            String ext = x[7];
            int lt = ext.indexOf("loc_type:") + 9, at = ext.indexOf(",addr_str:"), rt = ext.indexOf(",radius:");
            int locType = Integer.parseInt(ext.substring(lt, ext.indexOf(',', lt)).trim());
            String addr = at < 0 ? null : ext.substring(at + 10, rt < at ? ext.length() : rt);
            double lng = Double.parseDouble(x[3]), lat = Double.parseDouble(x[4]);
            double speed = Double.parseDouble(x[5].replace(',', '.'));
            // failed fixes (other loc types, 0/4.9E-324 coordinates) are dropped
            if (!GOOD_FIX.contains(locType) || Math.abs(lng) < 1e-6 || Math.abs(lat) < 1e-6) return;
            List<Point> track = tracks.computeIfAbsent(x[1], k -> new ArrayList<>());
            for (Point p : track) if (p.time().equals(x[2])) return; // replayed from the offline file
            track.add(new Point(x[2], lng, lat, speed, locType, "null".equals(addr) ? null : addr));
        } catch (RuntimeException e) {
            // malformed frame: ignored
        }
    }
}
