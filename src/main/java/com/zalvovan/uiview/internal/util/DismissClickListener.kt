/*
 * A single shared click listener that dismisses the dialog it was clicked in and does nothing when
 * given null.
 */
package com.zalvovan.uiview.internal.util

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, index: Int) {
        dialogInterface?.dismiss()
    }
}
