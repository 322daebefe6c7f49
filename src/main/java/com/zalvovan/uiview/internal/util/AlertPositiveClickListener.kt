/*
 * A button listener that records a positive choice in DialogUtil.isPositive and then cancels the
 * dialog, whose dismiss listener reads the flag.
 */
package com.zalvovan.uiview.internal.util

import android.app.Dialog
import android.view.View

internal class AlertPositiveClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(it: View?) {
        DialogUtil.isPositive = true
        dialog.cancel()
    }
}
