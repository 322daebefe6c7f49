/*
 * Reports a cancelled exit confirmation dialog to the task's listener as a failure, and does
 * nothing when no listener was given.
 */
package com.zalvovan.uiview;

import android.content.DialogInterface;

class ExitConfirmCancelListener implements DialogInterface.OnCancelListener {

    final ExitConfirmTask task;

    ExitConfirmCancelListener(ExitConfirmTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (this.task.listener != null) {
            this.task.listener.onFailed();
        }
    }
}
