/*
 * Shows a local push notification for an alarm, then stops. showNotification, shared with
 * LocalPushJobService, builds it in steps: a high-importance "default" channel on API 26 and
 * later, a small icon from drawable push_icon or else the app icon, the app label as title, and an
 * optional raw sound. It also adds a tap intent that relaunches the game with the given extras.
 * The notification id doubles as the PendingIntent request code, so each notification keeps its
 * own extras.
 */
package com.zalvovan.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.zalvovan.util.Utils;

/**
 * Started by the local push alarm: shows the message it carries as notification notificationId,
 * on the "default" channel, then stops. A tap on the notification opens the game with the alarm's
 * extras (the extras given to Push.setLocalNotification).
 */
public class LocalPushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing notificationId becomes 0, so notifications without one replace each other.
            showNotification(this, intent.getIntExtra("notificationId", 0), intent.getStringExtra("message"),
                    intent.getStringExtra("soundFileName"), intent.getExtras());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * soundFileName names a raw resource ("bell.mp3" is raw/bell); without one the default sound
     * plays. On Android 8.0 and later the channel decides the sound.
     */
    static void showNotification(Context context, int notificationId, String message, String soundFileName, Bundle extras) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists leaves it in place, so this call can run for
            // every notification.
            manager.createNotificationChannel(new NotificationChannel("default", "default", NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, "default");
        } else {
            builder = new Notification.Builder(context);
        }

        int icon = Utils.getDrawableId(context, "push_icon");
        // A result of 0 means push_icon was not found, so the launcher icon is used.
        if (icon == 0) {
            icon = Utils.getIconResourceID(context);
        }
        builder.setSmallIcon(icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message)
                .setAutoCancel(true);

        // Only the part before the first dot is kept, because raw resource names have no
        // extension. For example, "bell.mp3" gives bell, while ".mp3" gives an empty name, no
        // sound id and the default sound.
        String soundName = TextUtils.isEmpty(soundFileName) ? "" : soundFileName.split("\\.")[0];
        int soundId = TextUtils.isEmpty(soundName) ? 0 : Utils.getResourceId(context, "raw", soundName);
        if (soundId != 0) {
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName));
        } else {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            if (extras != null) {
                launchIntent.putExtras(extras);
            }
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, launchIntent, Utils.getUpdateCurrentFlag()));
        }
        manager.notify(notificationId, builder.build());
    }
}
