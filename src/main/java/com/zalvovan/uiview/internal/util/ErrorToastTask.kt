/*
 * Shows a short toast with the network error string, looked up by name through
 * Utils.getResourceId. The class is declared private, so only code in this file can construct it.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.widget.Toast

import com.zalvovan.util.Utils

private class ErrorToastTask(private val activity: Activity) : Runnable {
    override fun run() {
        var id = Utils.getResourceId(activity.applicationContext, "string", "nm_uiview_network_error")
        val message = activity.applicationContext.resources.getString(id)
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
