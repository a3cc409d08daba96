/*
 * Creates a new RequestQueue; each call makes its own pool of worker threads.
 */
package com.bratavik.framework.swordfish.network.http.toolbox;

import android.content.Context;

import com.bratavik.framework.swordfish.network.http.RequestQueue;

public class Volley {

    public static RequestQueue newRequestQueue(Context context) {
        return new RequestQueue();
    }
}
