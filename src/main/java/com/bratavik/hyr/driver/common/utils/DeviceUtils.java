/*
 * Returns a device identifier: a real Wi-Fi MAC, else the secure ANDROID_ID, else an empty string.
 */
package com.bratavik.hyr.driver.common.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

public class DeviceUtils {

    // WLAN MAC；取不到（或 6.0 起的固定值）时用 ANDROID_ID，不返回 null
    public static String getMacAddress(Context ctx) {
        String mac = null;
        try {
            // Any exception here, such as a missing service or missing connection info, is printed
            // and leaves mac null, so the ANDROID_ID fallback below runs.
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mac = wm.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mac == null || "02:00:00:00:00:00".equals(mac)) {
            mac = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return mac == null ? "" : mac;
    }
}
