/*
 * Base class for HTTP requests run by RequestQueue. On a worker thread the queue reads method, url
 * and getParams and calls parseResponse; it then calls deliverResponse or deliverError on the main
 * thread, unless cancel has been called.
 */
package com.bratavik.framework.swordfish.network.http;

import java.util.Map;

/** 一个 HTTP 请求; POST 时以 UTF-8 表单发出 getParams() */
public abstract class Request<T> {

    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    final int method;
    final String url;
    private final Response.ErrorListener errorListener;
    private volatile boolean canceled;

    public Request(int method, String url, Response.ErrorListener errorListener) {
        this.method = method;
        this.url = url;
        this.errorListener = errorListener;
    }

    /** 取消后两个回调都不再调用 */
    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Null gives an empty POST body.
     */
    protected Map<String, String> getParams() {
        return null;
    }

    /** 在工作线程把回复体转成结果 */
    protected abstract T parseResponse(byte[] body) throws Exception;

    /** 在主线程交付结果 */
    protected abstract void deliverResponse(T response);

    void deliverError(VolleyError error) {
        errorListener.onErrorResponse(error);
    }
}
