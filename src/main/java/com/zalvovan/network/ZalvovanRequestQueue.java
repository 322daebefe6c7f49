/*
 * Keeps one Volley RequestQueue per tag for the whole app, each created on first use from the
 * application context. Callers reach the single instance through getInstance and add requests with
 * or without a tag, and untagged requests share the "Default" queue.
 */
package com.zalvovan.network;

import android.content.Context;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;

import java.util.concurrent.ConcurrentHashMap;

public class ZalvovanRequestQueue {

    private final ConcurrentHashMap<String, RequestQueue> requestQueues = new ConcurrentHashMap<>();

    private ZalvovanRequestQueue() {
        // The log setting is read only once, when the single instance is built.
        VolleyLog.DEBUG = ConfigurationImpl.getInstance().getUseLog();
    }

    public static ZalvovanRequestQueue getInstance() {
        return RequestQueueHolder.instance;
    }

    /**
     * Adds the request to the default queue
     */
    public <T> void add(Request<T> request) {
        add(request, null);
    }

    /**
     * Synchronized so that two threads adding under the same new tag cannot each create a queue,
     * with one of them lost from the map.
     */
    public synchronized <T> void add(Request<T> request, String tag) {

        if(tag == null) tag = "Default";

        RequestQueue queue = requestQueues.get(tag);
        if (queue == null) {
            Context context = ActivityManager.getInstance().getApplicationContext();
            // newRequestQueue also starts the queue's worker threads, so each new tag brings its
            // own set of threads.
            queue = com.android.volley.toolbox.Volley.newRequestQueue(context);

            requestQueues.put(tag, queue);
        }

        queue.add(request);
    }

    /**
     * The JVM initialises this class on first access from getInstance and runs that initialisation
     * only once, even with concurrent callers.
     */
    public static class RequestQueueHolder {
        final static ZalvovanRequestQueue instance
                = new ZalvovanRequestQueue();
    }
}
