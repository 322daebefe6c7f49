/*
 * Used by DialogUtil.showDialog to build an AlertDialog themed with WebViewDialog.THEME on the
 * invoking activity. It passes the builder to the supplied function and shows the result only if
 * the activity captured at construction is non-null and not finishing.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.app.AlertDialog
import android.view.ContextThemeWrapper

import com.zalvovan.uiview.internal.WebViewDialog

internal class ShowDialogAction(private val builder: (AlertDialog.Builder) -> AlertDialog.Builder, private val activity: Activity?) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        // The configuring function runs before the liveness check, so it is called even when the
        // dialog is not shown.
        val dialogBuilder = builder(AlertDialog.Builder(ContextThemeWrapper(activity, WebViewDialog.THEME)))
        // show only while the activity is still alive
        if (this.activity == null || this.activity.isFinishing) return
        dialogBuilder.create().show()
    }
}
