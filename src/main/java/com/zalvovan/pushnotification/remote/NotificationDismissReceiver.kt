/*
 * Logs a dismissal when it receives an ACTION_DISMISS broadcast, reading the game code, push id
 * and optional A/B test value from the intent extras.
 */
package com.zalvovan.pushnotification.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.zalvovan.pushnotification.impl.PushNotificationLog

class NotificationDismissReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action ?: ""
        if (action == ACTION_DISMISS) {
            Log.d("NotificationDismiss", "Received event : push notification dismiss")

            intent?.extras?.let { extras ->
                val gameCode = extras.getString("gameCode", "")
                val pushId = extras.getString("pushId", "")
                // Without an abTest extra the value is null, rather than getInt's default of 0.
                val abTest = if (extras.containsKey("abTest")) extras.getInt("abTest") else null

                // Nothing is logged for an empty game code or a null context.
                if (gameCode.isNotEmpty() && null != context)
                    PushNotificationLog.dismissNotification(gameCode, pushId, abTest)
            }
        }
    }

    companion object {
        const val ACTION_DISMISS = "zalvovan.push.action.DISMISS"
    }
}
