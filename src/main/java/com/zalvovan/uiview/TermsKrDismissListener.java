package com.zalvovan.uiview;

import android.content.DialogInterface;

import com.zalvovan.uiview.tos.TermsOfServiceKrDialog;

/**
 * Reports the KR dialog result when it is dismissed, and always clears waitingForLocationSession so a later
 * request can show again.
 */
class TermsKrDismissListener implements DialogInterface.OnDismissListener {
    final ShowTermsDialogTask task;

    TermsKrDismissListener(final ShowTermsDialogTask task) {
        this.task = task;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        final TermsOfServiceKrDialog krDialog = task.outer.termsOfServiceKrDialog;
        // Only agreement counts as closed. Every other dismissal is reported as failed.
        if (krDialog.isAgree()) {
            if (null != task.listener) {
                task.listener.onClosed();
            }
        } else {
            if (null != task.listener) {
                task.listener.onFailed();
            }
        }

        task.outer.waitingForLocationSession = false;
    }
}
