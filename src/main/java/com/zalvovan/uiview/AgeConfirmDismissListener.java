/*
 * Clears outer.childrenPrivacyProtectionAge when the age dialog goes away, whether it closed by an
 * answer or by a cancel.
 */
package com.zalvovan.uiview;

import android.content.DialogInterface;

class AgeConfirmDismissListener implements DialogInterface.OnDismissListener {
    final AgeConfirmDialogTask task;

    AgeConfirmDismissListener(final AgeConfirmDialogTask task) {
        this.task = task;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        task.outer.childrenPrivacyProtectionAge = null;
    }
}
