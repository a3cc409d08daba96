/*
 * Sends form-encoded POST requests to the API. The data map becomes a JSON string that is signed
 * together with the method, a timestamp is attached, and the request is added to one shared queue.
 * The server's answer and any failure go to the two listeners passed in.
 */
package com.bratavik.hyr.driver.common.utils;

import android.content.Context;

import com.bratavik.framework.swordfish.network.http.Request;
import com.bratavik.framework.swordfish.network.http.RequestQueue;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.toolbox.StringRequest;
import com.bratavik.framework.swordfish.network.http.toolbox.Volley;
import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.driver.common.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// 接口请求：表单 POST method、app_key、timestamp、data(JSON)、sign
public class RequestUtils {

    private static RequestQueue sQueue;

    /**
     * Created lazily on first use from the application context, so the queue does not keep the
     * calling activity alive.
     */
    private static synchronized RequestQueue getQueue(Context ctx) {
        if (sQueue == null) {
            sQueue = Volley.newRequestQueue(ctx.getApplicationContext());
        }
        return sQueue;
    }

    // beforeLogin、jsonFormat 调用方都有传，签名与编码方式只有一种（app_key 取自 CreateSign 所用的 pref "id"，没有时同 CreateSign 用 Constants.DEAD_APP_KEY）
    public static void createRequest(Context ctx, String url, String method, boolean beforeLogin, Map<String, String> dataParams,
            boolean jsonFormat, Response.Listener<String> l, Response.ErrorListener e) {
        // Every value in dataParams ends up in a single JSON string, and that same string is both
        // signed and sent as "data".
        String data = new JSONObject(dataParams).toString();
        String timestamp;
        String sign;
        do { // CreateSign 自己取时间，跨秒则重签，保证发出的 timestamp 与签名所用的一致
            // For example, if the time is read just before a second boundary and signing finishes
            // just after it, the loop runs once more.
            timestamp = TimeUtils.getTime();
            sign = CreateSign.createSign(ctx, data, method);
        } while (!timestamp.equals(TimeUtils.getTime()));

        final Map<String, String> params = new HashMap<String, String>();
        params.put("method", method);
        // Read at send time, so requests made after login carry the stored id without rebuilding
        // anything.
        params.put("app_key", PrefUtils.getStringPreference(ctx, "hyr_driver", "id", Constants.DEAD_APP_KEY));
        params.put("timestamp", timestamp);
        params.put("data", data);
        params.put("sign", sign);

        // Overriding getParams sends the five fields as a form body rather than a JSON body.
        getQueue(ctx).add(new StringRequest(Request.Method.POST, url, l, e) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
    }
}
