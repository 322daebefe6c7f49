/*
 * Records a negative choice in DialogUtil.isPositive and then cancels the dialog. The class is
 * private to this file.
 */
package com.zalvovan.uiview.internal.util

import android.app.Dialog
import android.view.View

private class NegativeClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) {
        DialogUtil.isPositive = false
        dialog.cancel()
    }
}
