/*
 * Turns location fixes into pipe-delimited text records, queues them, and streams them over a
 * plain TCP socket from a background thread; it also writes log text to two files.
 * insertLocationToQueue filters each fix against the last sent position, builds a record and
 * appends it to mQueue. The thread started by uploadLocation drains mQueue in order and, after
 * each successful write, stores the sent longitude, latitude and type in LocationPersistents for
 * the next comparison. mQueue exists only after uploadLocation runs, so that call must come before
 * any insertLocationToQueue.
 */
package com.bratavik.hyr.driver.service.location;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.driver.HyrApplication;
import com.bratavik.hyr.driver.common.utils.PrefUtils;
import com.bratavik.hyr.driver.main.entity.User;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LocationUploader {
    private Queue<String> mQueue;
    private Context mContext;
    /**
     * Both log file names embed the value TimeUtils.getDate() returned in the constructor; they do
     * not change afterwards.
     */
    private String latlngFile;
    private String execFile;
    private static final String SEND_IP = "203.0.113.10";
    private static final int SEND_PORT = 903;

    /**
     * Kilometres; getDistance multiplies by 1000 to return metres.
     */
    private static double EARTH_RADIUS = 6378.137;

    public LocationUploader(Context context) {
        this.mContext = context;
        latlngFile = "Latlng-" + TimeUtils.getDate() + ".txt";
        execFile = "Exec-" + TimeUtils.getDate() + ".txt";
    }

    /**
     * Flag 1 selects the Latlng file; any other value writes to the Exec file.
     */
    public void saveToFile(int flag, String content) {
        LocationLogs.writeSDText(flag == 1 ? latlngFile : execFile, content, mContext);
    }

    public void clearLocationLogs() {
        LocationLogs.clearLogs();
    }

    public void uploadLocation() {
        // Each call replaces mQueue with an empty queue and starts one more thread that loops
        // forever; the concurrent queue lets callers add while the thread reads.
        mQueue = new ConcurrentLinkedQueue<String>();
        new Thread() {
            @Override
            public void run() {
                while (true) { // 连接断开或写入失败后重连，队列里未发出的位置重连后再发
                    Socket socket = null;
                    try {
                        socket = new Socket(SEND_IP, SEND_PORT);
                        OutputStream out = socket.getOutputStream();
                        while (true) {
                            // Sending needs both a queued record and an available network;
                            // otherwise the else branch sleeps 10 s and checks again, so records
                            // wait in the queue while offline.
                            if (!mQueue.isEmpty() && NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                                String loc = mQueue.peek();
                                if (loc != null) {
                                    out.write(loc.getBytes());
                                    out.flush();
                                    // The record is removed only after write and flush return; if
                                    // either throws, it stays at the head and is sent first on the
                                    // next connection.
                                    mQueue.poll();
                                    // Split on '|': index 3 is longitude, 4 latitude, and 7 the
                                    // {...}# block whose second comma part is loc_type:N, so
                                    // loc_type:5 gives type 5.
                                    LocationPersistents.sLastLng = Double.parseDouble(loc.split("\\|")[3]);
                                    LocationPersistents.sLastLat = Double.parseDouble(loc.split("\\|")[4]);
                                    LocationPersistents.sLastType = Integer.parseInt(loc
                                            .split("\\|")[7].split(",")[1].split(":")[1]);
                                }
                            } else {
                                try {
                                    Thread.sleep(10 * 1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (socket != null && !socket.isClosed()) {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    try {
                        Thread.sleep(10 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    public void insertLocationToQueue(BDLocation location) {
        int locType = location.getLocType();

        double longitude = location.getLongitude();
        double latitude = location.getLatitude();

        // Only queue positions that changed and lie more than 1000 m from the last sent one
        if (LocationPersistents.sLastLng == longitude
                && LocationPersistents.sLastLat == latitude
                && LocationPersistents.sLastType == locType) {
            return;
        } else {
            // Example: a fix 0.01° of latitude from the last sent one at the same longitude gives
            // about 1113 m and is queued; 0.005° gives about 557 m and is dropped.
            double distance = getDistance(LocationPersistents.sLastLat,
                    LocationPersistents.sLastLng, latitude, longitude);
            if(distance <= 1000) {
            	return;
            }
        }
        String phoneNumber;
        StringBuffer result = new StringBuffer(256);
        
        // The phone comes from the current user, else from the hyr_driver preference phone_number;
        // with neither, the fix is dropped.
        User user = HyrApplication.hyrApplication.getCurrentUser();
        phoneNumber = user == null? "" : user.getPhone();
        
        if(TextUtils.isEmpty(phoneNumber)) {
        	phoneNumber = PrefUtils.getStringPreference(mContext, "hyr_driver", "phone_number", "");
            if(TextUtils.isEmpty(phoneNumber)) {
            	return;
            }
        }
        
        // Layout: header|phone|time|longitude|latitude|speed|0|{map,loc_type,addr_str,radius}#.
        // Locale.US makes speed and radius use '.' whatever the device locale.
        result.append("~2001&GPSDU&2|")
	          .append(phoneNumber)
	          .append("|")
	          .append(time(location.getTime()))
	          .append("|")
	          .append(longitude)
	          .append("|")
	          .append(latitude)
	          .append("|")
	          .append(String.format(Locale.US, "%.1f", location.getSpeed()))
	          .append("|")
	          .append("0")
	          .append("|")
	          .append("{map:baidu,loc_type:")
	          .append(locType)
	          .append(",addr_str:")
	          .append(location.getAddrStr())
	          .append(",radius:")
	          .append(String.format(Locale.US, "%.2f", location.getRadius()))
	          .append("}")
	          .append("#");
        mQueue.add(result.toString());
    }

    private double rad(double d) {
        return d * Math.PI / 180.0;
    }

    /**
     * Haversine great-circle distance between two points given in degrees, rounded to whole
     * metres.
     */
    private double getDistance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
                Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = Math.round(EARTH_RADIUS * s * 1000);
        return s;
    }

    /**
     * Strips spaces, colons and hyphens, so yyyy-MM-dd HH:mm:ss becomes yyyyMMddHHmmss; null is
     * returned as is and appended as the text null.
     */
    private String time(String time) {
        if (time == null) {
            return null;
        }
        if (time.contains(" ")) {
            time = time.replace(" ", "");
        }
        if (time.contains(":")) {
            time = time.replace(":", "").trim();
        }
        if (time.contains("-")) {
            time = time.replace("-", "").trim();
        }
        return time;
    }
}
