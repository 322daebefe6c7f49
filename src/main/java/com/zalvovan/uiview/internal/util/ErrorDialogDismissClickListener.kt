/*
 * A shared click listener for the error dialog's button that dismisses the dialog and ignores a
 * null dialog.
 */
package com.zalvovan.uiview.internal.util

import android.content.DialogInterface

internal object ErrorDialogDismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, noName1: Int) {
        dialog?.dismiss()
    }
}
