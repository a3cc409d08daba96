/*
 * Sends one Baidu location fix to the GPS socket server as a single text record, on its own
 * thread, but only when the fix differs from the last sent one and lies more than 1000 metres from
 * it. A successful send stores the fix in LocationPersistents statics, which become the baseline
 * for the next comparison. A failed send appends the record to latlng.txt in the app's files
 * directory instead. clearHistory later sends a file's bytes in one write and removes only the
 * bytes it sent. Appending and trimming both lock on this class, so records added during an upload
 * are kept.
 */
package com.bratavik.hyr.driver.service.socket;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.driver.HyrApplication;
import com.bratavik.hyr.driver.main.entity.User;
import com.bratavik.hyr.driver.service.location.LocationLogs;
import com.bratavik.hyr.driver.service.location.LocationPersistents;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

public class SimpleSocketUploader extends Thread {
	/**
	 * Kilometres; getDistance multiplies by this and by 1000 so distances come out in metres.
	 */
	private static double EARTH_RADIUS = 6378.137;
	private BDLocation mLocation;
	private Context mContext;

	public SimpleSocketUploader(Context context, BDLocation location) {
		this.mContext = context;
		this.mLocation = location;
	}

	@Override
	public void run() {
		int locType = mLocation.getLocType();
		double lng = mLocation.getLongitude();
		double lat = mLocation.getLatitude();
		// The exact comparison skips identical repeat fixes before the trigonometry runs.
		if (((LocationPersistents.sLastLng != lng) || (LocationPersistents.sLastLat != lat)
				|| (LocationPersistents.sLastType != locType))) {
			double distance = getDistance(LocationPersistents.sLastLat, LocationPersistents.sLastLng, lat, lng);
			// Metres from getDistance; for example, a 0.01 degree latitude change at the same
			// longitude gives about 1113 and is sent, while a smaller move is dropped without
			// being saved.
			if (distance > 1000) {
				StringBuffer sb = new StringBuffer(512);
				User u = HyrApplication.hyrApplication.getCurrentUser();
				String phone = u == null ? "" : u.getPhone();
				// Without a user phone nothing is sent or saved, and the baseline stays unchanged.
				if (!TextUtils.isEmpty(phone)) {
					String speed = String.format(Locale.US, "%.1f", mLocation.getSpeed());
					// The record is pipe-separated: phone, compacted fix time, longitude,
					// latitude, speed to one decimal, a literal 0, then a braced block with type,
					// address and radius to two decimals; '#' ends it, so saved records can be
					// concatenated.
					sb
							.append("~2001&GPSDU&2|")
							.append(phone)
							.append("|")
							.append(time(mLocation.getTime()))
							.append("|")
							.append(lng)
							.append("|")
							.append(lat)
							.append("|")
							.append(speed)
							.append("|")
							.append("0|")
							.append("{map:baidu,loc_type:")
							.append(locType)
							.append(",addr_str:")
							.append(mLocation.getAddrStr())
							.append(",radius:")
							.append(String.format(Locale.US, "%.2f", mLocation.getRadius()))
							.append("}")
							.append("#");

					Socket socket = null;
					OutputStream os = null;
					try {
						socket = new Socket();
						InetAddress serverIp = InetAddress.getByName(SocketConstants.getIp(mContext));
						LocationLogs.writeSDText("Exec-" + TimeUtils.getDate() + ".txt",
								TimeUtils.getTime() + "  正在连接GSP服务器...", mContext);
						// Waits at most 30 seconds for the connection; a timeout throws and sends
						// the record to the file fallback below.
						socket.connect(new InetSocketAddress(serverIp, SocketConstants.getPort(mContext)), 30000);
						LocationLogs.writeSDText("Exec-" + TimeUtils.getDate() + ".txt",
								TimeUtils.getTime() + "  正在上传位置数据...", mContext);
						os = socket.getOutputStream();
						os.write(sb.toString().getBytes());
						os.flush();
						LocationLogs.writeSDText("Exec-" + TimeUtils.getDate() + ".txt", TimeUtils.getTime()
								+ "  上传成功！", mContext);
						
						int locType2 = mLocation.getLocType();
						if (locType2 == BDLocation.TypeNetWorkLocation) { // 网络定位结果
							LocationPersistents.sLocType = "网络定位";
						} else if (locType2 == BDLocation.TypeGpsLocation) { // GPS定位结果
							LocationPersistents.sLocType = "GPS定位";
						} else if (locType2 == 66 || locType2 == 68) { // 离线定位结果
							LocationPersistents.sLocType = "离线定位";
						} else {
							LocationPersistents.sLocType = "定位失败";
						}

						// The baseline moves only after a successful write, so after a failure the
						// next fix is still compared with the last fix that reached the server.
						LocationPersistents.sLastLng = mLocation.getLongitude();
						LocationPersistents.sLastLat = mLocation.getLatitude();
						LocationPersistents.sLastType = locType2;
						LocationPersistents.sCurrRadius = String.format("%.2f", mLocation.getRadius());
						LocationPersistents.sAddress = mLocation.getAddrStr();
					} catch (Exception e) {
						e.printStackTrace();
						LocationLogs.writeSDText("Exec-" + TimeUtils.getDate() + ".txt",
								TimeUtils.getTime() + "  连接中断，保存位置数据到本地文件！", mContext);
						// Any failure, including host lookup, connect or write, appends the
						// record; the records are joined with no separator beyond their trailing
						// '#'.
						recordHistory(mContext.getFilesDir() + "/latlng.txt", sb.toString());
					} finally {
						if (socket != null && !socket.isClosed()) {
							try {
								socket.close();
								LocationLogs.writeSDText("Exec-" + TimeUtils.getDate() + ".txt", TimeUtils.getTime()
										+ "  客户端连接已关闭！", mContext);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						interrupt();
					}
				}
			}
		}
	}

	private double rad(double d) {
		return d * Math.PI / 180.0;
	}

	private double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);
		// Haversine formula on a sphere; the result is a central angle in radians, which the next
		// line scales to whole metres.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = Math.round(s * EARTH_RADIUS * 1000);
		return s;
	}

	/**
	 * Removes spaces, colons and hyphens, so "10:20:30" becomes "102030"; null stays null and is
	 * appended as the text "null".
	 */
	private String time(String timeStr) {
		if (timeStr == null)
			return null;
		String time = timeStr;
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

	/**
	 * Static synchronized, so it shares the class lock with clearHistory and the trim block, and
	 * an append never lands mid-trim.
	 */
	private synchronized static void recordHistory(String fileName, String s) {
		File file = new File(fileName);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		OutputStream os = null;
		try {
			os = new FileOutputStream(file, true);
			OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
			osw.write(s);
			osw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized static void clearHistory(final Context context, final String fileName) {
		LocationLogs.writeSDText("Exec-" + TimeUtils.getDate() + ".txt", TimeUtils.getTime() + "  正在读取历史位置数据...",
				context);
		File file = new File(fileName);
		if (file.exists()) {
			Long filelength = file.length();
			// The buffer size is fixed at the length seen here, which is the number of bytes the
			// upload later treats as sent.
			byte[] filecontent = new byte[filelength.intValue()];
			try {
				FileInputStream in = new FileInputStream(file);
				in.read(filecontent);
				in.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			LocationLogs.writeSDText("Exec-" + TimeUtils.getDate() + ".txt", TimeUtils.getTime() + "  已读取，正在上传...",
					context);
			final byte[] locHistory = filecontent.clone();

			// The network work runs on a new thread, so this method returns and frees the class
			// lock while the upload is in progress.
			new Thread() {
				@Override
				public void run() {
					Socket socket = null;
					OutputStream os = null;
					try {
						socket = new Socket();
						InetAddress serverIp = InetAddress.getByName(SocketConstants.getIp(context));
						socket.connect(new InetSocketAddress(serverIp, SocketConstants.getPort(context)), 30000);
						os = socket.getOutputStream();
						os.write(locHistory);
						os.flush();
						LocationLogs.writeSDText("Exec-" + TimeUtils.getDate() + ".txt", TimeUtils.getTime()
								+ "  已上传，正在删除位置数据...", context);
						// Appends may have happened since the read, so the length check and trim
						// run under the same lock recordHistory uses.
						synchronized (SimpleSocketUploader.class) {
							File file = new File(fileName);
							// An unchanged length means nothing new arrived, so the whole file can
							// go.
							if (file.length() == locHistory.length) {
								file.delete();
							} else { // 上传期间又追加了记录：只去掉已上传的部分
								// Keeps only the tail: if 300 bytes were sent and the file now
								// holds 420, the last 120 are read from offset 300 and the file is
								// rewritten with just those.
								RandomAccessFile raf = new RandomAccessFile(file, "rw");
								byte[] rest = new byte[(int) (file.length() - locHistory.length)];
								raf.seek(locHistory.length);
								raf.readFully(rest);
								raf.setLength(0);
								raf.write(rest);
								raf.close();
							}
						}
						LocationLogs.writeSDText("Exec-" + TimeUtils.getDate() + ".txt", TimeUtils.getTime()
								+ "  已删除，结束！", context);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (socket != null && !socket.isClosed()) {
							try {
								socket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						interrupt();
					}
				}
			}.start();
		} else {
			LocationLogs.writeSDText("Exec-" + TimeUtils.getDate() + ".txt", TimeUtils.getTime() + "  位置数据文件不存在！",
					context);
		}
	}
}
