/*
 * Ties the app's notifications to a started service. runByApplication is a process-wide static
 * flag, so it is false again in any new process. A start while the flag is false cancels all of
 * the app's notifications and stops at once. Removing the task cancels them too, then clears the
 * flag and stops.
 */
package com.zalvovan.revolutionthm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationManagerCompat;

/**
 * Runs beside a background download so that its progress notification does not outlive the game:
 * when the game's task is removed, or when the system restarts this service without the game
 * having started it, the notifications are cancelled and the service stops.
 */
public class NotificationCancelService extends Service {
    public static boolean runByApplication = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!runByApplication) {
            NotificationManagerCompat.from(this).cancelAll();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        NotificationManagerCompat.from(this).cancelAll();
        runByApplication = false;
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
