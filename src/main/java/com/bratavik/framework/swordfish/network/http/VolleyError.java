/*
 * Exception type through which every request failure reaches callers; RequestQueue builds it from
 * an HTTP status message or wraps another exception.
 */
package com.bratavik.framework.swordfish.network.http;

/** 请求失败: 连接错误、超时或非 2xx 回复 */
public class VolleyError extends Exception {
    private static final long serialVersionUID = 1L;

    public VolleyError() {
    }

    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(Throwable cause) {
        super(cause);
    }
}
