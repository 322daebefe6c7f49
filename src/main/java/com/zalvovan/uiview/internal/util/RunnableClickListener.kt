/*
 * Negative action of the start-game dialog. It dismisses the dialog, runs the optional runnable
 * when one was given, then clears isShowPopup.
 */
package com.zalvovan.uiview.internal.util

import android.content.DialogInterface

internal class RunnableClickListener(private val runnable: Runnable?) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        runnable?.run()
        DialogUtil.isShowPopup = false
    }
}
