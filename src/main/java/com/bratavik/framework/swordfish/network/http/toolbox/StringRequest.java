/*
 * Decodes a reply body as UTF-8 text and hands it to a single success listener; failures go to the
 * error listener kept by the base class.
 */
package com.bratavik.framework.swordfish.network.http.toolbox;

import com.bratavik.framework.swordfish.network.http.Request;
import com.bratavik.framework.swordfish.network.http.Response;

/** 回复按 UTF-8 读成字符串 */
public class StringRequest extends Request<String> {
    private final Response.Listener<String> listener;

    public StringRequest(int method, String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected String parseResponse(byte[] body) throws Exception {
        // Runs on a worker thread, and an empty body yields an empty string.
        return new String(body, "UTF-8");
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
