/*
 * A lazily created singleton that owns one HandlerThread, started in its constructor; put posts
 * work to that thread's looper.
 */
package com.zalvovan.log.impl;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The one background thread that builds, counts and sends logs. Runnables run one at a time in the
 * order they were put.
 */
public class LogThread {

    private static class LogThreadHolder {
        static final LogThread instance = new LogThread();
    }

    public static LogThread getInstance() {
        return LogThreadHolder.instance;
    }

    private final Handler handler;

    private LogThread() {
        // getLooper returns null for a thread that has not started, so start must come first.
        HandlerThread handlerThread = new HandlerThread("NETMARBLES_SDK_LOG_THREAD");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public void put(Runnable runnable) {
        handler.post(runnable);
    }
}
