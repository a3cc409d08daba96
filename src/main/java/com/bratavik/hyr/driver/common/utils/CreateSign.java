/*
 * Builds the request signature. It puts timestamp, app_key, data and method into a map and passes
 * the map to SignGenerator together with a secret read from the "hyr_driver" preferences.
 */
package com.bratavik.hyr.driver.common.utils;

import android.content.Context;
import android.util.Log;

import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.driver.common.Constants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

// 生成sign签名
public class CreateSign {
    public static String createSign(Context context, String data, String methodName) {
        HashMap<String, String> signMap = new HashMap<>();
        try {
            // The timestamp is URL-encoded as UTF-8. If encoding fails, the timestamp entry is
            // left out of the map.
            signMap.put("timestamp", URLEncoder.encode(TimeUtils.getTime(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Uses the stored "id" preference as the app key, or Constants.DEAD_APP_KEY when none is
        // stored.
        String appKey = PrefUtils.getStringPreference(context, "hyr_driver", "id", null);
        if (appKey != null) {
            signMap.put("app_key", appKey);
        } else {
            signMap.put("app_key", Constants.DEAD_APP_KEY);
        }
        signMap.put("data", data);
        signMap.put("method", methodName);

        JSONObject mapJson = new JSONObject(signMap);
        Log.e("mapJson", signMap.toString());

        // When no "token" preference exists, the data string itself is passed as the secret.
        String secret = PrefUtils.getStringPreference(context, "hyr_driver", "token", data);
        Log.e("signMap", mapJson.toString());

        return SignGenerator.createSign(signMap, secret);
    }

}
