/*
 * Starts an HTTP server on a loopback port that decodes each form-encoded POST into a map and
 * answers with a fixed JSON reply. It points the app's request URL preference at that server and
 * calls DataSync.sendMessage. The main looper is pumped until a callback fires. The test then
 * checks that the reply reached the success listener unchanged and that the method, data and
 * app_key fields were sent. It also rebuilds the MD5 sign from the received fields and compares it
 * with the one sent.
 */
package com.bratavik.hyr.driver.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bratavik.hyr.driver.common.Constants;
import com.bratavik.hyr.driver.common.utils.PrefUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// 一个 DataSync 调用发到线上的表单：method、data(JSON)、按约定规则可验的 sign；回复交给 Listener
@RunWith(RobolectricTestRunner.class)
public class DataSyncWireTest {

    @Test
    public void sendMessagePostsSignedForm() throws Exception {
        final Map<String, String> form = new HashMap<>();
        final String reply = "{\"code\":0,\"message\":\"成功\",\"data\":\"\"}";
        // Port 0 lets the system choose a free port, which is read back through
        // getAddress().getPort() when the URL is saved.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api.php", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> f = new HashMap<>();
            for (String kv : body.split("&")) {
                // The limit of 2 keeps any '=' inside a value, and decoding turns the data field
                // back into plain JSON text.
                String[] p = kv.split("=", 2);
                f.put(URLDecoder.decode(p[0], "UTF-8"), URLDecoder.decode(p[1], "UTF-8"));
            }
            // The handler runs on the server's thread, so it adds its fields to the shared map
            // under the map's lock.
            synchronized (form) {
                form.putAll(f);
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            PrefUtils.saveStringPreferences(app, "hyr_driver", "key_app_requesturl",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/api.php");
            Map<String, String> params = new HashMap<>();
            params.put("contents", "您好，明天装货");
            params.put("follow_orgcode", "ORG1");
            final String[] got = new String[2];
            // got[0] receives the success reply and got[1] the error as text; either one being set
            // ends the wait loop below.
            new DataSync(app).sendMessage(params, r -> got[0] = r, e -> got[1] = String.valueOf(e));

            long end = System.currentTimeMillis() + 10000;
            // Each round runs the tasks queued on the main looper so that listeners posted there
            // are called; the loop gives up after 10 s.
            while (got[0] == null && got[1] == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(reply, got[0]);

            assertEquals("hyr.mobile.imessageSendToOrg", form.get("method"));
            String data = form.get("data");
            JSONObject json = new JSONObject(data);
            // Exactly two keys are expected, so DataSync adds nothing to the caller's params
            // inside data.
            assertEquals(2, json.length());
            assertEquals("您好，明天装货", json.getString("contents"));
            assertEquals("ORG1", json.getString("follow_orgcode"));
            assertEquals(Constants.DEAD_APP_KEY, form.get("app_key"));
            String ts = form.get("timestamp");
            assertTrue(ts, ts.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            // 规则：MD5(secret + 按 key 升序的 k+v + secret)，无 token 时 secret = data
            String plain = data + "app_key" + Constants.DEAD_APP_KEY + "data" + data + "method" + "hyr.mobile.imessageSendToOrg"
                    + "timestamp" + URLEncoder.encode(ts, "utf-8") + data;
            byte[] md5 = MessageDigest.getInstance("MD5").digest(plain.getBytes(StandardCharsets.UTF_8));
            // %032x pads to 32 lowercase hex digits, restoring leading zeros that the BigInteger
            // value would otherwise drop.
            assertEquals(String.format("%032x", new BigInteger(1, md5)), form.get("sign"));
        } finally {
            // The server is stopped in finally, so its port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }
}
