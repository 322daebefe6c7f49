/*
 * The left-button listener of the ask dialog. It records a negative choice and cancels the dialog
 * so StartGameDismissListener runs.
 */
package com.zalvovan.uiview.internal.util

import android.app.Dialog
import android.view.View

internal class StartGameNegativeClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) {
        DialogUtil.isPositive = false
        dialog.cancel()
    }
}
