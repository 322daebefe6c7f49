/*
 * Schedules, cancels and configures delayed local notifications through WorkManager.
 * setLocalNotification checks its arguments, takes an ID from NotificationUtils and passes it to
 * scheduleWork. scheduleWork picks the worker class, packs the payload into Data through
 * buildInputData and enqueues a one-time request delayed by the given seconds. Each request is
 * unique work named from its notification ID and carries both a shared tag and a per-group tag.
 * That lets cancelLocalNotification target one ID and cancelAllLocalNotifications remove every
 * request. The worker class is shared state that scheduleWork may replace.
 */
package com.zalvovan.pushnotification

import android.content.Context
import android.os.Build
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.zalvovan.Log
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.pushnotification.local.NMLocalNotificationWorker
import com.zalvovan.pushnotification.notification.NotificationUtils
import com.zalvovan.util.Utils
import java.util.concurrent.TimeUnit

object LocalPushNotification {

    /**
     * Worker class used for every request scheduled after it is set; scheduleWork replaces it
     * whenever the manifest meta-data names a worker.
     */
    private var workerClass: Class<out ListenableWorker?> = NMLocalNotificationWorker::class.java

    fun cancelAllLocalNotifications(context: Context): Boolean {
        PushNotificationLog.printAPICalledLog("void", context)
        Log.d("LocalPushNotification", "cancelAllNotification")
        // Cancels by the tag every request receives in scheduleWork, so pending local
        // notifications go regardless of group or ID.
        WorkManager.getInstance(context).cancelAllWorkByTag("NSP-Local-Notification")
        return true
    }

    fun cancelLocalNotification(context: Context, notificationID: Int): Boolean {
        PushNotificationLog.printAPICalledLog("Boolean", context, notificationID)
        Log.d("LocalPushNotification", "cancelNotification - notificationID: $notificationID")
        // IDs of zero or less return false without touching WorkManager.
        if (notificationID <= 0) {
            Log.d("LocalPushNotification", "notificationID must be greater than 0.")
            return false
        }

        // This name matches the unique work name used at enqueue, so only the chain for this ID is
        // cancelled.
        WorkManager.getInstance(context).cancelUniqueWork("NSP-Local-$notificationID")
        return true
    }

    fun enabledForegroundLocalNotification(context: Context): Boolean {
        PushNotificationLog.printAPICalledLog("Boolean", context)
        val enable = PushNotificationDataManager(context).enabledForegroundLocalNotification
        Log.d("LocalPushNotification", "enabledForegroundNotification - enable: $enable")
        return enable
    }

    fun setEnabledForegroundLocalNotification(context: Context, enable: Boolean) {
        PushNotificationLog.printAPICalledLog("void", context, enable)
        Log.d("LocalPushNotification", "setEnabledForegroundNotification - enable: $enable")
        PushNotificationDataManager(context).enabledForegroundLocalNotification = enable
    }

    /**
     * Returns the new notification ID, or a negative code: -1 for non-positive seconds, -2 for a
     * negative groupID, -4 for an empty message. The checks run in that order, so seconds 0 with
     * groupID -1 returns -1.
     */
    fun setLocalNotification(context: Context, seconds: Int, groupID: Int, payload: PushNotificationPayload): Int {
        PushNotificationLog.printAPICalledLog("Int", context, "seconds" to seconds, "groupID" to groupID, payload)
        Log.d("LocalPushNotification", "setNotification - seconds: $seconds, groupID: $groupID, payload: $payload")
        if (seconds <= 0) {
            Log.d("LocalPushNotification", "seconds must be greater than 0.")
            return -1
        }

        if (groupID < 0) {
            Log.d("LocalPushNotification", "groupID must be equal to or greater than 0.")
            return -2
        }

        if (payload.message.isEmpty()) {
            Log.d("LocalPushNotification", "payload.content is empty.")
            return -4
        }

        val _notificationID = NotificationUtils.getNotificationId(context)
        scheduleWork(context, seconds, groupID, payload, _notificationID)

        Log.d("LocalPushNotification", "setNotification - notificationID: $_notificationID")
        return _notificationID
    }

    @Suppress("unused")
    fun setLocalNotificationWorker(workerClass: Class<out ListenableWorker?>) {
        PushNotificationLog.printAPICalledLog("void", workerClass)
        Log.d("LocalPushNotification", "setNotificationWorker - workerClass: ${workerClass.name}")
        LocalPushNotification.workerClass = workerClass
    }

    private fun scheduleWork(context: Context, seconds: Int, groupID: Int, payload: PushNotificationPayload, notificationID: Int) {
        var _workerClass: Class<out ListenableWorker?> = NMLocalNotificationWorker::class.java
        // A non-blank meta-data value overrides the worker. If that class cannot be loaded or is
        // not a ListenableWorker, the exception is printed and NMLocalNotificationWorker is used.
        val customWorker = Utils.getMetaDataString(context, "com.zalvovan.pushnotification.Worker")
        if (!customWorker.isNullOrBlank()) {
            Log.d("LocalPushNotification", "setNotification - customWorker: $customWorker")

            try {
                _workerClass = Class.forName(customWorker).asSubclass(ListenableWorker::class.java)
            } catch (e: ClassCastException) {
                e.printStackTrace()
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }

            // Written to the shared field, so this choice also replaces any class set through
            // setLocalNotificationWorker.
            workerClass = _workerClass
        }

        val groupKey = "NSP-Local-Group-$groupID"
        // Below API 24 the group-derived ID is used as the notification ID.
        val dataNotificationID = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) notificationID else groupID + 300000000
        // On API 24 and above the worker receives the generated ID. Below that, group 5 yields
        // 300000005, so notifications in one group share an ID. The groupID in the data carries
        // the same offset on every API level.
        val workRequest = OneTimeWorkRequest.Builder(workerClass)
            .setInputData(buildInputData(dataNotificationID, groupID + 300000000, payload))
            .setInitialDelay(seconds.toLong(), TimeUnit.SECONDS)
            .addTag("NSP-Local-Notification")
            .addTag(groupKey)
            .build()
        // APPEND chains this request after any unfinished work with the same name rather than
        // replacing it.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("NSP-Local-$notificationID", ExistingWorkPolicy.APPEND, workRequest)
    }

    /**
     * groupKey is built from the offset groupID: group 5 gives NSP-Local-300000005, while the tag
     * from scheduleWork is NSP-Local-Group-5.
     */
    private fun buildInputData(notificationID: Int, groupID: Int, payload: PushNotificationPayload): Data {
        val dataBuilder = Data.Builder()
            .putInt("notificationID", notificationID)
            .putInt("groupID", groupID)
            .putString("groupKey", "NSP-Local-$groupID")
            .putString("title", payload.title)
            .putString("alert", payload.message)
            .putInt("type", payload.type)
            .putString("url", payload.executeUrl)
            .putString("fileUrl", payload.fileUrl)
            .putString("large-icon", payload.largeIconUrl)
            .putString("big-title", payload.bigTitle)
            .putString("big-alert", payload.bigMessage)
        // Extras keys get an extras_ prefix to keep them apart from the fixed keys, and the
        // prefixed names are listed under extraKeys for the reader. putAll accepts only value
        // types that Data supports.
        payload.extras?.let {
            val extrasMap = mutableMapOf<String, Any?>()
            for ((key, value) in it) {
                extrasMap.put("extras_${key}", value)
            }
            dataBuilder.putStringArray("extraKeys", extrasMap.keys.toTypedArray())
            dataBuilder.putAll(extrasMap)
        }

        return dataBuilder.build()
    }
}
