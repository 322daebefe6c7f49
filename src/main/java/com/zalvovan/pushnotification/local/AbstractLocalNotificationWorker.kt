/*
 * Turns WorkManager input data into a local notification. doWork stops early when the app is in
 * the foreground and foreground local notifications are turned off. Otherwise it fills a
 * PushNotificationPayload from fixed input keys and lets ImageLoader attach any bitmaps. It then
 * hands the payload to the subclass through localNotification, while subclasses decide how the
 * notification is shown and which Intent it opens.
 */
package com.zalvovan.pushnotification.local

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.notification.ImageLoader
import com.zalvovan.pushnotification.notification.NotificationUtils
import java.util.HashMap

abstract class AbstractLocalNotificationWorker(
    context: Context,
    workerParams: WorkerParameters
): Worker(context, workerParams) {

    override fun doWork(): Result {
        val isAppForeground = NotificationUtils.isAppForeground(applicationContext)

        // Check if Foreground Local Notification is enabled.
        val dataManager = PushNotificationDataManager(applicationContext)
        // Only a false setting suppresses the notification, and only while the app is in the
        // foreground. Returning success means WorkManager treats the work as finished and does not
        // retry it.
        if (isAppForeground && dataManager.enabledForegroundLocalNotification == false) {
            Log.d(TAG, "Foreground Local Notification Disabled")
            return Result.success()
        }

        val payload = PushNotificationPayload()

        payload.notificationID = inputData.getInt("notificationID", 0)
        payload.groupID = inputData.getInt("groupID", 300000000)
        payload.groupKey = inputData.getString("groupKey") ?: "Local"

        // A missing or blank title falls back to the app's label as read from the package manager.
        payload.title = inputData.getString("title")?.takeIf {
            it.isNotBlank()
        } ?: applicationContext.applicationInfo.loadLabel(applicationContext.packageManager).toString()

        payload.message = inputData.getString("alert") ?: ""
        payload.type = inputData.getInt("type", 0)
        payload.executeUrl = inputData.getString("url") ?: ""
        payload.fileUrl = inputData.getString("fileUrl") ?: ""

        payload.bigTitle = inputData.getString("big-title") ?: ""
        payload.bigMessage = inputData.getString("big-alert") ?: ""
        payload.largeIconUrl = inputData.getString("large-icon") ?: ""

        // Only keys listed in extraKeys are copied. Every "extras_" piece is removed from each
        // key, so "extras_color" is stored under "color". Listed keys with no value in the input
        // data are skipped.
        inputData.getStringArray("extraKeys")?.let {
            val inputData = inputData.keyValueMap
            payload.extras = HashMap<String, Any>().apply {
                it.forEach { key->
                    val _key = key.replace("extras_", "")
                    inputData[key]?.let { value->
                        put(_key, value)
                    }
                }
            }
        }

        // When a download is needed, the listener runs later on a pool thread, so doWork returns
        // success before the notification is shown.
        ImageLoader().setImageBitmapFromPayload(payload) {
            Log.d(TAG, "doWork - PayLoad: $payload")
            localNotification(payload)
        }

        return Result.success()
    }

    abstract fun localNotification(payload: PushNotificationPayload)

    abstract fun getIntent(payload: PushNotificationPayload): Intent?

    companion object {
        private const val TAG = "LocalNotificationWorker"
    }
}
