/*
 * Wraps a callback that takes an Activity as a Runnable, which calls the callback with the
 * activity stored at construction.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity

internal class ActivityCallbackRunnable(private val callback: (Activity) -> Unit, private val activity: Activity) : Runnable {
    override fun run() = callback(activity)
}
