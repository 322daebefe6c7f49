/*
 * Builds an AlertDialog on a theme-wrapped context of the activity it is invoked with. It lets the
 * supplied function configure the builder, then shows the dialog only when the activity captured
 * at construction is non-null and not finishing.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.app.AlertDialog
import android.view.ContextThemeWrapper

import com.zalvovan.uiview.internal.WebViewDialog

internal class BuilderShowAction(private val makeBuilder: (AlertDialog.Builder) -> AlertDialog.Builder, private val activity: Activity?) : (Activity) -> Unit {

    override fun invoke(activity: Activity) {
        // The builder is configured before the liveness check, so makeBuilder still runs even when
        // nothing ends up shown.
        val dialogBuilder: AlertDialog.Builder = makeBuilder(AlertDialog.Builder(ContextThemeWrapper(activity, WebViewDialog.THEME)))

        // show only while the activity is still alive
        if (this.activity == null || this.activity.isFinishing) return
        dialogBuilder.create().show()
    }
}
