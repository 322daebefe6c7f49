/*
 * Uses a ContentProvider's onCreate, which Android runs when the app process starts, to set up
 * push-notification support without an explicit call from the app. It stores the application
 * context in ActivityManager and registers the notification click receiver, while every data
 * operation is a no-op.
 */
package com.zalvovan.pushnotification.impl

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.pushnotification.PushNotification
import com.zalvovan.pushnotification.remote.NotificationClickReceiver

class PushNotificationInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {

        // Interpolating PushNotification references the object, which forces its initialisation at
        // this point as well as logging it.
        Log.i("PNInitProvider", "init : $PushNotification")

        // Skipped entirely when the provider has no context.
        context?.also { context ->
            ActivityManager.getInstance().applicationContext = context.applicationContext
            NotificationClickReceiver.setOnIntentEventReceiver(context)
        }

        return false
    }

    // The provider is only used for initialization; data operations do nothing.

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }
}
