/*
 * Clears outer.childrenPrivacyProtectionEmail on dismiss, so the field refers to the email dialog
 * only until it goes away.
 */
package com.zalvovan.uiview;

import android.content.DialogInterface;

class CppEmailDismissListener implements DialogInterface.OnDismissListener {
    final ShowCppEmailTask task;

    CppEmailDismissListener(final ShowCppEmailTask task){
        this.task = task;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        task.outer.childrenPrivacyProtectionEmail = null;
    }
}
