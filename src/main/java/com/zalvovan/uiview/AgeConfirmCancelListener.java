/*
 * Reports a cancelled age confirmation dialog to the task's listener as onFailed, and does nothing
 * when the task has no listener.
 */
package com.zalvovan.uiview;

import android.content.DialogInterface;

class AgeConfirmCancelListener implements DialogInterface.OnCancelListener {
    final AgeConfirmDialogTask task;

    AgeConfirmCancelListener(final AgeConfirmDialogTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (null != task.listener) {
            task.listener.onFailed();
        }
    }
}
