/*
 * Reports the standard terms dialog's result when it is dismissed: onClosed when both
 * isSelectedTermsOfService and isSelectedPersonal are true, and onFailed in every other case. It
 * then clears outer.waitingForLocationSession.
 */
package com.zalvovan.uiview;

import android.content.DialogInterface;

import com.zalvovan.uiview.tos.TermsOfServiceDialog;

class TermsDismissListener implements DialogInterface.OnDismissListener {
    final ShowTermsDialogTask task;

    TermsDismissListener(final ShowTermsDialogTask task) {
        this.task = task;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (null != task.listener) {
            // The dialog is read from the outer field at dismiss time, so the flags come from
            // whichever dialog was last stored there.
            final TermsOfServiceDialog termsDialog = task.outer.termsOfServiceDialog;

            if ((true == termsDialog.isSelectedTermsOfService) &&
                    (true == termsDialog.isSelectedPersonal)) {
                task.listener.onClosed();
            } else if ((true == termsDialog.isSelectedTermsOfServiceCancel) &&
                    (true == termsDialog.isSelectedPersonalCancel)
                    && TermsOfService.LOCATION_INFO == task.location) {
                task.listener.onFailed();
            } else {
                task.listener.onFailed();
            }
        }

        // waitingForLocationSession is reset even when there is no listener.
        task.outer.waitingForLocationSession = false;
    }
}
