/*
 * Runs StringRequests through a real Volley queue against a local HTTP server. The tests check
 * that form parameters are url-encoded, that replies and errors reach their listeners on the main
 * thread, and that cancelling before delivery silences both. The server records each request's
 * Content-Type and body into posted. It answers every path with REPLY, using status 500 for /fail.
 * Listener output lands in calls. await polls these lists while optionally idling the main looper,
 * because the queue posts deliveries there and they run only when the test idles it.
 */
package com.bratavik.framework.swordfish.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bratavik.framework.swordfish.network.http.toolbox.StringRequest;
import com.bratavik.framework.swordfish.network.http.toolbox.Volley;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RequestQueueTest {
    private static final String REPLY = "{\"code\":0,\"message\":\"货运人司机版\"}";

    private HttpServer server;
    private final List<String> calls = new ArrayList<String>();
    /**
     * Synchronized because the server's own thread adds to it while the test thread reads it.
     */
    private final List<String> posted = Collections.synchronizedList(new ArrayList<String>());
    private RequestQueue queue;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            posted.add(ex.getRequestHeaders().getFirst("Content-Type") + "|"
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = REPLY.getBytes(StandardCharsets.UTF_8);
            // Every path except /fail gets 200. The body length is sent as the Content-Length.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/fail") ? 500 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** records each callback, and whether it ran on the main thread */
    private StringRequest post(String url, final Map<String, String> params) {
        return new StringRequest(Request.Method.POST, url,
                r -> calls.add((Looper.myLooper() == Looper.getMainLooper() ? "main:" : "other:") + r),
                e -> calls.add(Looper.myLooper() == Looper.getMainLooper() ? "main:error" : "other:error")) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
    }

    private static void await(BooleanSupplier done, boolean runMain) throws InterruptedException {
        // Gives up after 10 s without failing, so the asserts that follow report what actually
        // arrived.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (runMain) {
                // Runs the main-looper tasks that are due, which is where the queue's deliveries
                // wait.
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void formPostReplyReachesListenerOnMainThread() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", "{\"city\":\"南京\"}");
        params.put("sign", "a b&c=d");
        queue.add(post(url("/api.php"), params));
        await(() -> !calls.isEmpty(), true);

        assertEquals(Collections.singletonList("main:" + REPLY), calls);
        // A limit of 2 splits at the first | only, keeping the body whole.
        String[] sent = posted.get(0).split("\\|", 2);
        assertTrue(sent[0].startsWith("application/x-www-form-urlencoded"));
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : sent[1].split("&")) {
            String[] kv = pair.split("=", 2);
            // Decoding both sides and comparing maps avoids depending on parameter order or on
            // whether a space is sent as + or %20.
            form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        assertEquals(params, form);
    }

    @Test
    public void refusedOrNon2xxGoesToErrorListenerOnly() throws Exception {
        // Binding and then closing a socket yields a port with nothing listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        int deadPort = closed.getLocalPort();
        closed.close();
        queue.add(post("http://127.0.0.1:" + deadPort + "/", null));
        queue.add(post(url("/fail"), null));
        await(() -> calls.size() == 2, true);
        assertEquals(Arrays.asList("main:error", "main:error"), calls);
    }

    @Test
    public void cancelAfterReplyArrivedSuppressesDelivery() throws Exception {
        // Drains earlier main-looper work, so isIdle below turns false only for this request's
        // delivery.
        shadowOf(Looper.getMainLooper()).idle();
        StringRequest request = post(url("/api.php"), null);
        queue.add(request);
        // the worker has posted the reply to the main thread, which has not run it yet
        await(() -> !shadowOf(Looper.getMainLooper()).isIdle(), false);
        assertEquals(1, posted.size());
        request.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The delivery was already posted when cancel ran, yet no callback appears, so
        // cancellation is checked at delivery time.
        assertEquals(Collections.emptyList(), calls);
    }
}
