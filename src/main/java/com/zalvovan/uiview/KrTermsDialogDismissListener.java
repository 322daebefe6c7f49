/*
 * Holds the owning task and reads its listener and service at dismiss time, not at construction,
 * so later changes to them are seen.
 */
package com.zalvovan.uiview;

import android.content.DialogInterface;

/**
 * Reports the KR terms dialog of a TermsDialogTask when it is dismissed: agreement gives closed,
 * any other dismissal failed. The waiting flag is cleared on every dismissal.
 */
class KrTermsDialogDismissListener implements DialogInterface.OnDismissListener {

    final TermsDialogTask task;

    KrTermsDialogDismissListener(TermsDialogTask task) {
        this.task = task;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (this.task.listener != null) {
            if (this.task.service.termsOfServiceKrDialog.isAgree()) {
                this.task.listener.onClosed();
            } else {
                this.task.listener.onFailed();
            }
        }

        // Cleared even when there is no listener, so the service stops waiting whatever the
        // outcome.
        this.task.service.waitingForLocationSession = false;
    }
}
