/*
 * The positive action of the start-game dialog. It dismisses the dialog, asks the package manager
 * for the package's launch intent, starts it when one exists, then clears isShowPopup.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.DialogInterface

internal class LaunchAppClickListener(val activity: Activity, val packageName: String?) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        val packageManager = activity.applicationContext.packageManager
        // packageName must be non-null here, or !! throws. A package with no launcher activity
        // returns a null intent, and then nothing is started.
        val startIntent = packageManager.getLaunchIntentForPackage(packageName!!)
        if (startIntent != null) {
            activity.startActivity(startIntent)
        }
        DialogUtil.isShowPopup = false

    }
}
