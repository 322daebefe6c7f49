/*
 * Shows a short toast with the network error string, which is looked up by name through
 * Utils.getResourceId. DialogUtil.showErrorToast posts this runnable with runOnUiThread, so it
 * runs on the UI thread.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.widget.Toast

import com.zalvovan.util.Utils

internal class ErrorToastRunnable(private val activity: Activity) : Runnable {

    override fun run() {
        var id = Utils.getResourceId(activity.applicationContext, "string", "nm_uiview_network_error")
        val message = activity.applicationContext.resources.getString(id)
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
