/*
 * Runs the caller's positive or negative listener once the alert dialog closes. It chooses by the
 * shared DialogUtil.isPositive flag, which the button listeners set just before they cancel the
 * dialog.
 */
package com.zalvovan.uiview.internal.util

import android.app.Dialog
import android.content.DialogInterface

internal class AlertDismissListener(private val positiveListener: DialogInterface.OnClickListener,
                                       private val dialog: Dialog,
                                       private val negativeListener: DialogInterface.OnClickListener) : DialogInterface.OnDismissListener {
    override fun onDismiss(it: DialogInterface) {
        if (DialogUtil.isPositive) {
            // The stored dialog is passed with which set to 0, whichever branch runs.
            positiveListener.onClick(this.dialog, 0)
        } else {
            negativeListener.onClick(this.dialog, 0)
        }
        // Both flags are reset here, so the next dialog defaults to negative and showAlertDialog's
        // already-showing guard lets a new popup through.
        DialogUtil.isPositive = false
        DialogUtil.isShowPopup = false
    }
}
