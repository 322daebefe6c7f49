/*
 * The builder function used by DialogUtil.showErrorDialog. It sets the message and a single
 * positive button whose click dismisses the dialog, then returns the builder.
 */
package com.zalvovan.uiview.internal.util

import android.app.AlertDialog

internal class ErrorDialogBuilderFunction(private val message: String, private val button: String) : (AlertDialog.Builder) -> AlertDialog.Builder {
    override fun invoke(dialogBuilder: AlertDialog.Builder) =
            dialogBuilder.setMessage(message).setPositiveButton(button, ErrorDialogDismissClickListener)
}
