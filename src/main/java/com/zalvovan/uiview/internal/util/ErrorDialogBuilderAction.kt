/*
 * Sets the builder's message and one positive button that dismisses the dialog through
 * DismissClickListener. It returns the same builder, so calls can be chained.
 */
package com.zalvovan.uiview.internal.util

import android.app.AlertDialog

internal class ErrorDialogBuilderAction(private val message: String, private val button: String) : (AlertDialog.Builder) -> AlertDialog.Builder {
    override fun invoke(dialogBuilder: AlertDialog.Builder) =
            dialogBuilder.setMessage(message).setPositiveButton(button, DismissClickListener)
}
