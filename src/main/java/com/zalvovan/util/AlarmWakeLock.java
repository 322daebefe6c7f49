/*
 * Wakes the screen through one process-wide wake lock kept in a static field; each call releases
 * the previous lock if it is still held and takes a new one with a timeout.
 */
package com.zalvovan.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen on for a push popup: a wake lock that wakes the device and lets itself go after
 * a short time, so no one has to release it.
 */
public class AlarmWakeLock {
    private static final long WAKE_MILLIS = 10 * 1000L;

    private static PowerManager.WakeLock wakeLock;

    @SuppressWarnings("deprecation")
    public static synchronized void wakeLock(Context context) {
        // Without this release, the replaced lock would stay held, no longer reachable, until its
        // own ten seconds ran out.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "ZalvovanS:AlarmWakeLock");
        wakeLock.acquire(WAKE_MILLIS);
    }
}
