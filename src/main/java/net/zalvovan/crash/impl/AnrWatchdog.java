/*
 * Runs as its own thread, sharing only the answered tick and the listener with the main thread;
 * interrupting it ends the loop, either at the loop check or during the sleep.
 */
package net.zalvovan.crash.impl;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts a tick to the main thread and checks, one timeout later, that it ran. A tick still
 * waiting means the main thread has not answered for the whole timeout: the listener hears it
 * once, and again only after the main thread has answered in between.
 */
class AnrWatchdog extends Thread {
    interface AnrListener {
        void onAnr(AnrEvent event);
    }

    /** The time Android gives an app's main thread before it reports an ANR. */
    private static final long TIMEOUT_MILLIS = 5000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile AnrListener listener;
    /**
     * Written by the main thread and read by the watchdog; volatile so the watchdog sees the main
     * thread's latest write.
     */
    private volatile long answeredTick = 0;

    void setListener(AnrListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        setName("|ANR-WatchDog|");
        long tick = 0;
        boolean reported = false;
        while (!isInterrupted()) {
            final long posted = ++tick;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    answeredTick = posted;
                }
            });
            try {
                Thread.sleep(TIMEOUT_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            // Example: tick 3 is posted and the main thread hangs; five seconds later answeredTick
            // is still 2, so the listener hears once, and ticks 4 and 5 bring no new report until
            // a queued tick runs and resets reported.
            if (answeredTick == posted) {
                reported = false;
            } else if (!reported) {
                reported = true;
                AnrListener current = listener;
                if (current != null) {
                    current.onAnr(new AnrEvent(Thread.getAllStackTraces()));
                }
            }
        }
    }
}
