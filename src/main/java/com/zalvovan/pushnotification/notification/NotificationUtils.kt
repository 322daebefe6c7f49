/*
 * Helpers shared by the notification code: a rolling notification ID persisted through
 * PushNotificationDataManager, PendingIntent flags for the running API level, and checks for
 * foreground state and whether notifications can be shown. Each function reads stored or system
 * state afresh on every call and keeps none of its own.
 */
package com.zalvovan.pushnotification.notification

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.Process
import androidx.core.app.NotificationManagerCompat
import com.zalvovan.pushnotification.impl.PushNotificationDataManager

internal object NotificationUtils {
    fun getNotificationId(context: Context): Int {
        val manager = PushNotificationDataManager(context)
        val currentId = manager.notificationID
        // IDs wrap back to 1 once the stored value reaches 200000000, so they stay positive. A
        // stored 41 yields 42, and a stored 200000000 yields 1.
        val nextId = if (currentId < 200000000) currentId + 1 else 1
        manager.setNextNotificationID(nextId)
        return nextId
    }

    val updateCurrentFlag: Int
        get() = if (Build.VERSION.SDK_INT >= 23) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

    /**
     * Finds this process in the running-process list by PID and reports foreground only for
     * IMPORTANCE_FOREGROUND. A null list or no matching entry counts as background.
     */
    fun isAppForeground(context: Context): Boolean {
        val pid = Process.myPid()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcessInfoList = manager.runningAppProcesses
        if (runningAppProcessInfoList != null) {
            for (processInfo in runningAppProcessInfoList) {
                if (processInfo.pid == pid) {
                    return (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                }
            }
        }
        return false
    }

    fun isNotificationEnabled(context: Context): Boolean {
        var result: Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

        // Above API 26 the app-wide switch is combined with the "default" channel's importance, so
        // a channel set to NONE yields false even when the app toggle is on.
        if (Build.VERSION.SDK_INT > 26) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            try {
                val channel = manager.getNotificationChannel("default")
                result = result && (channel.importance != NotificationManager.IMPORTANCE_NONE)
            } catch (e: Exception) {
                // an unreadable channel does not disable notifications
            }
        }

        return result
    }
}
