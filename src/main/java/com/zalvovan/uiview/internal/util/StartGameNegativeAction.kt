/*
 * Dismisses the dialog, runs the optional runnable if one was given, and clears isShowPopup. The
 * class is private to this file.
 */
package com.zalvovan.uiview.internal.util

import android.content.DialogInterface

private class StartGameNegativeAction(private val runnable: Runnable?) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        runnable?.run()
        DialogUtil.isShowPopup = false
    }
}
