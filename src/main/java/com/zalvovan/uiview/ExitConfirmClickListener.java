/*
 * Handles the exit confirmation's positive button: it tells the task's listener the flow closed,
 * then starts the parent-canceled deep link whether or not a listener exists.
 */
package com.zalvovan.uiview;

import android.content.DialogInterface;

import com.zalvovan.uiview.tos.TosDeepLinkManager;

class ExitConfirmClickListener implements DialogInterface.OnClickListener {

    final ExitConfirmTask task;

    ExitConfirmClickListener(ExitConfirmTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (this.task.listener != null) {
            this.task.listener.onClosed();
        }

        TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getParentCanceledUri());
    }
}
