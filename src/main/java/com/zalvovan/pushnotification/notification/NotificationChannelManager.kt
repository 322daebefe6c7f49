/*
 * Registers a high-importance default notification channel on Android 8.0 and later. Earlier
 * versions have no channels, so the call does nothing there.
 */
package com.zalvovan.pushnotification.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build

class NotificationChannelManager {
    companion object {
        private const val DEFAULT_CHANNEL_ID = "default"

        fun createDefaultChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager: NotificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The channel is built only when no channel with this ID exists yet, so repeated
                // calls leave an existing channel as it is.
                if (notificationManager.notificationChannels.none { it.id == DEFAULT_CHANNEL_ID }) {
                    NotificationChannel(
                        DEFAULT_CHANNEL_ID,
                        "Default channel",
                        NotificationManager.IMPORTANCE_HIGH
                    ).also {
                        it.description = "this is default channel."
                        // Private visibility hides the notification's content on a secure lock
                        // screen.
                        it.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                        it.lightColor = Color.GREEN
                        it.enableLights(true)
                        it.enableVibration(true)
                        notificationManager.createNotificationChannel(it)
                    }
                }
            }
        }
    }
}
