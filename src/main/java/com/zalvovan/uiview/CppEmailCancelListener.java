/*
 * Reports a cancelled email dialog to the task's listener as onFailed; with no listener, the
 * cancel is ignored.
 */
package com.zalvovan.uiview;

import android.content.DialogInterface;

class CppEmailCancelListener implements DialogInterface.OnCancelListener {
    final ShowCppEmailTask task;

    CppEmailCancelListener(final ShowCppEmailTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (null != task.listener) {
            task.listener.onFailed();
        }
    }
}
