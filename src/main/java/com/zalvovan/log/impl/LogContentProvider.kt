/*
 * Takes part only at startup, because Android creates content providers while the app process
 * launches. onCreate stores the application context in the ActivityManager singleton and schedules
 * the delayed foreground app-open check. Every data operation throws
 * UnsupportedOperationException.
 */
package com.zalvovan.log.impl

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log
import com.zalvovan.core.ActivityManager

class LogContentProvider : ContentProvider() {
    companion object {
        @JvmStatic
        private val LOG_TAG = "LCP"
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException()
    }

    override fun getType(uri: Uri): String? {
        throw UnsupportedOperationException()
    }

    override fun insert(uri: Uri, contentValues: ContentValues?): Uri? {
        throw UnsupportedOperationException()
    }

    override fun onCreate(): Boolean {
        Log.d(LOG_TAG, "init")

        val appContext = context?.applicationContext
        val activityManager = ActivityManager.getInstance()
        // This must come before the send call below, since sendAppOpenLogWhenForeground reads this
        // context and returns early if it is null.
        activityManager.applicationContext = appContext

        val thread = Thread()
        AppOpenLogManager.sendAppOpenLogWhenForeground(500)
        // Returning true reports that the provider loaded successfully.
        return true
    }

    override fun query(
        uri: Uri, projection: Array<out String>?,
        selection: String?, selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor? {
        throw UnsupportedOperationException()
    }

    override fun update(
        uri: Uri, contentValues: ContentValues?,
        selection: String?, selectionArgs: Array<out String>?
    ): Int {
        throw UnsupportedOperationException()
    }
}
