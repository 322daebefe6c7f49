/*
 * When the dialog is dismissed, calls the positive or negative listener according to
 * DialogUtil.isPositive, passing the stored dialog and 0. It then clears both shared flags. The
 * class is declared private, so only code in this file can create it.
 */
package com.zalvovan.uiview.internal.util

import android.app.Dialog
import android.content.DialogInterface

private class AskDismissListener(private val positiveListener: DialogInterface.OnClickListener,
                                       private val dialog: Dialog,
                                       private val negativeListener: DialogInterface.OnClickListener) : DialogInterface.OnDismissListener {
    override fun onDismiss(it: DialogInterface) {
        if (DialogUtil.isPositive) {
            positiveListener.onClick(this.dialog, 0)
        } else {
            negativeListener.onClick(this.dialog, 0)
        }
        DialogUtil.isPositive = false
        DialogUtil.isShowPopup = false
    }
}
