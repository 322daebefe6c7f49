/*
 * Turns the terms dialog's final selection state into a listener result when the dialog is
 * dismissed, then clears the service's waiting flag.
 */
package com.zalvovan.uiview;

import android.content.DialogInterface;

class TermsDialogDismissListener implements DialogInterface.OnDismissListener {

    final TermsDialogTask task;

    TermsDialogDismissListener(TermsDialogTask task) {
        this.task = task;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (this.task.listener != null) {
            // Only when both acceptance selections are set is the result a success; both cancel
            // selections, or any mix, report onFailed for either location.
            if (true == this.task.service.termsOfServiceDialog.isSelectedTermsOfService && true == this.task.service.termsOfServiceDialog.isSelectedPersonal) {
                this.task.listener.onClosed();
            } else if (true == this.task.service.termsOfServiceDialog.isSelectedTermsOfServiceCancel && true == this.task.service.termsOfServiceDialog.isSelectedPersonalCancel) {
                if (TermsOfService.LOCATION_INFO == this.task.location) {
                    this.task.listener.onFailed();
                }
                else {
                    this.task.listener.onFailed();
                }
            } else {
                this.task.listener.onFailed();
            }
        }

        // This runs with or without a listener, so the service always stops waiting for the
        // location session once this dialog is gone.
        this.task.service.waitingForLocationSession = false;
    }
}
