/*
 * Dismiss listener of the ask dialog. It calls the caller's positive listener when a positive
 * button set DialogUtil.isPositive, and the negative listener otherwise, such as on a back-press
 * cancel. It then resets both shared flags.
 */
package com.zalvovan.uiview.internal.util

import android.app.Dialog
import android.content.DialogInterface

internal class StartGameDismissListener(private val positiveListener: DialogInterface.OnClickListener,
                                       private val dialog: Dialog,
                                       private val negativeListener: DialogInterface.OnClickListener) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        if (DialogUtil.isPositive) {
            // The listener receives the dialog captured at construction and which set to 0, not
            // the onDismiss parameter.
            positiveListener.onClick(this.dialog, 0)
        } else {
            negativeListener.onClick(this.dialog, 0)
        }
        DialogUtil.isPositive = false
        DialogUtil.isShowPopup = false
    }
}
