/*
 * A button listener that records a negative choice in DialogUtil.isPositive and then cancels the
 * dialog, which makes its dismiss listener run.
 */
package com.zalvovan.uiview.internal.util

import android.app.Dialog
import android.view.View

internal class AlertNegativeClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(it: View?) {
        DialogUtil.isPositive = false
        dialog.cancel()
    }
}
