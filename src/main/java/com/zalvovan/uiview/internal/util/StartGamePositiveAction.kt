/*
 * A private click action that dismisses the dialog and starts the package's launch intent when the
 * package manager returns one. A null packageName makes !! throw. It always clears isShowPopup if
 * it gets that far.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.DialogInterface

private class StartGamePositiveAction(private val activity: Activity, private val packageName: String?) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()

        val packageManager = activity.applicationContext.packageManager
        val startIntent = packageManager.getLaunchIntentForPackage(packageName!!)
        if (startIntent != null) {
            activity.startActivity(startIntent)
        }
        DialogUtil.isShowPopup = false
    }
}
