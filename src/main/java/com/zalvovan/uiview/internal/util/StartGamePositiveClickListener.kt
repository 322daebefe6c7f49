/*
 * The right-button listener of the ask dialog. It records a positive choice and cancels the dialog
 * so StartGameDismissListener runs.
 */
package com.zalvovan.uiview.internal.util

import android.app.Dialog
import android.view.View

internal class StartGamePositiveClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) {
        DialogUtil.isPositive = true
        dialog.cancel()
    }
}
