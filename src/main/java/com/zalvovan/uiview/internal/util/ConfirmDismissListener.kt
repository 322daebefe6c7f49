/*
 * When the dialog is dismissed, calls the positive or negative listener according to
 * DialogUtil.isPositive and then clears both shared flags. The class is private to this file.
 */
package com.zalvovan.uiview.internal.util

import android.app.Dialog
import android.content.DialogInterface

private class ConfirmDismissListener(private val positiveListener: DialogInterface.OnClickListener,
                                     private val dialog: Dialog,
                                     private val negativeListener: DialogInterface.OnClickListener) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        if (DialogUtil.isPositive) {
            // The onDismiss parameter shadows the field name. The explicit this.dialog passes the
            // dialog captured at construction, not the parameter.
            positiveListener.onClick(this.dialog, 0)
        } else {
            negativeListener.onClick(this.dialog, 0)
        }
        DialogUtil.isPositive = false
        DialogUtil.isShowPopup = false
    }
}
