/*
 * Sets DialogUtil.isPositive to true and then cancels the dialog. Being private, it can only be
 * created from within this file.
 */
package com.zalvovan.uiview.internal.util

import android.app.Dialog
import android.view.View

private class AskPositiveClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(it: View?) {
        DialogUtil.isPositive = true
        dialog.cancel()
    }
}
