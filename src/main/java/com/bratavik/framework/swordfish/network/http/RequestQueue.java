/*
 * Runs each added request on one of four pooled worker threads and posts the outcome to the main
 * looper. A request goes through a cancel check, the HTTP exchange in perform, then parseResponse.
 * deliver then checks cancel again on the main thread before calling deliverResponse or
 * deliverError.
 */
package com.bratavik.framework.swordfish.network.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 在工作线程执行请求, 在主线程交付结果 */
public class RequestQueue {
    private static final int TIMEOUT_MS = 20000;

    private final ExecutorService workers = Executors.newFixedThreadPool(4);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public <T> Request<T> add(final Request<T> request) {
        workers.execute(new Runnable() {
            @Override
            public void run() {
                if (request.isCanceled()) {
                    return;
                }
                try {
                    // A VolleyError from perform, such as a non-2xx status, is passed on as it is.
                    // Any other exception, including a parse failure, is wrapped in a new
                    // VolleyError.
                    deliver(request, request.parseResponse(perform(request)), null);
                } catch (VolleyError e) {
                    deliver(request, null, e);
                } catch (Exception e) {
                    deliver(request, null, new VolleyError(e));
                }
            }
        });
        return request;
    }

    /**
     * The second cancel check covers a cancel that arrives after the worker has finished but
     * before the main thread runs the callback.
     */
    private <T> void deliver(final Request<T> request, final T response, final VolleyError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request.isCanceled()) {
                    return;
                }
                if (error != null) {
                    request.deliverError(error);
                } else {
                    request.deliverResponse(response);
                }
            }
        });
    }

    /**
     * A GET sends nothing and only reads the reply. A POST form-encodes getParams as key=value
     * pairs joined by &, so {a: "x y"} becomes a=x+y.
     */
    private static byte[] perform(Request<?> request) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        try {
            if (request.method == Request.Method.POST) {
                StringBuilder body = new StringBuilder();
                Map<String, String> params = request.getParams();
                if (params != null) {
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                                .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                    }
                }
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Integer division keeps the first digit, so 200 to 299 pass, while 302 or 404 throw.
            if (code / 100 != 2) {
                throw new VolleyError("HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        } finally {
            // Disconnect runs on every path, including the thrown status error.
            conn.disconnect();
        }
    }
}
