/*
 * Supplies the GPS server host and port used by both upload paths, each read from the hyr_driver
 * preferences, with the constants passed as defaults.
 */
package com.bratavik.hyr.driver.service.socket;

import android.content.Context;

import com.bratavik.hyr.driver.common.utils.PrefUtils;

public class SocketConstants {
	public static final String IP = "203.0.113.10";
	public static final int PORT = 903;

	// GPS服务器地址可在配置中修改，默认为上面的地址
	public static String getIp(Context context) {
		return PrefUtils.getStringPreference(context, "hyr_driver", "key_gps_host", IP);
	}

	public static int getPort(Context context) {
		return PrefUtils.getIntPreference(context, "hyr_driver", "key_gps_port", PORT);
	}
}
