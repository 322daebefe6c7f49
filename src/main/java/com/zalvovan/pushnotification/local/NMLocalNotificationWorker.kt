/*
 * Shows a local notification that opens the app's launch activity when tapped. localNotification
 * asks getIntent for that intent and wraps it in a PendingIntent keyed by the notification ID. It
 * then passes the result to NotificationController. getIntent carries the payload's URL and extras
 * in the intent, and subclasses can override either step.
 */
package com.zalvovan.pushnotification.local

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Parcelable
import androidx.work.WorkerParameters
import com.zalvovan.Log
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.notification.NotificationController
import com.zalvovan.pushnotification.notification.NotificationUtils
import java.io.Serializable

open class NMLocalNotificationWorker(
    context: Context,
    workerParams: WorkerParameters
) : AbstractLocalNotificationWorker(context, workerParams) {
    override fun localNotification(payload: PushNotificationPayload) {
        Log.d(TAG, "localNotification - payload: $payload")

        val intent = getIntent(payload)

        // Using notificationID as the request code keeps each notification's PendingIntent
        // distinct, so one notification's extras do not replace another's. When there is no launch
        // intent, a null PendingIntent is passed on.
        val pendingIntent = intent?.let {
            PendingIntent.getActivity(
                applicationContext,
                payload.notificationID,
                it,
                NotificationUtils.updateCurrentFlag
            )
        }

        NotificationController().showNotification(applicationContext, payload, pendingIntent)
    }

    override fun getIntent(payload: PushNotificationPayload): Intent? {
        val pm: PackageManager = applicationContext.packageManager
        // getLaunchIntentForPackage returns null when the package has no launcher activity, and
        // the whole result is then null.
        return pm.getLaunchIntentForPackage(applicationContext.packageName)?.apply {
            if (payload.executeUrl.isNotEmpty()) {
                putExtra("pushExecuteUrl", payload.executeUrl)
            }

            payload.extras?.let {
                putExtras(toBundle(it))
            }

            // Assigning flags replaces any flags the launch intent already carried. The
            // package-based action marks the intent as a notification click.
            flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            action = "${applicationContext.packageName}.push.action.CLICK"
        }
    }

    private fun toBundle(map: Map<String, Any?>) = Bundle().apply {
        map.forEach {
            // Branch order matters here: String and the boxed number types are also Serializable,
            // so their typed putters must be tried before the Serializable branch.
            when (val value = it.value) {
                is String -> putString(it.key, value)
                is Int -> putInt(it.key, value)
                is Long -> putLong(it.key, value)
                is Float -> putFloat(it.key, value)
                is Double -> putDouble(it.key, value)
                is Boolean -> putBoolean(it.key, value)
                is Parcelable -> putParcelable(it.key, value)
                is Serializable -> putSerializable(it.key, value)
                else -> putString(it.key, value as String)
            }
        }
    }

    companion object {
        const val TAG = "NMLocalNotificationWorker"
    }
}
