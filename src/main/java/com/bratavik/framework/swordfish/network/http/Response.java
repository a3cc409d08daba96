/*
 * Holds the two callback types for a request: one for a parsed result and one for a failure.
 */
package com.bratavik.framework.swordfish.network.http;

/** 请求结果的回调, 都在主线程调用 */
public class Response<T> {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }
}
