/*
 * Builds the children's privacy email dialog for a URL, stores it in
 * outer.childrenPrivacyProtectionEmail, attaches the email, cancel and dismiss handlers, and shows
 * it if the activity is not finishing. The isFromShowCppAge flag marks a call that follows the age
 * dialog. In that case the task itself reports neither onOpened nor onFailed, and later events
 * reach the caller's listener through the dialog's handlers.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.view.WindowManager;

import com.zalvovan.UIView;
import com.zalvovan.uiview.tos.ChildrenPrivacyProtectionEmail;

class ShowCppEmailTask implements Runnable {
    final TermsOfService outer;
    final Activity activity;
    final String url;
    final UIView.UIViewListener listener;
    /**
     * When true, this task does not report opening or failing to the listener, and it does not
     * clear the dialog field when the activity is finishing.
     */
    final boolean isFromShowCppAge;

    ShowCppEmailTask(final TermsOfService outer,
                            final Activity activity,
                            final String url,
                            final UIView.UIViewListener listener,
                            final boolean isFromShowCppAge) {
        this.outer = outer;
        this.activity = activity;
        this.url = url;
        this.listener = listener;
        this.isFromShowCppAge = isFromShowCppAge;
    }

    @Override
    public void run() {

        // Below API 21 (Lollipop) the translucent no-title theme is used, otherwise the Material
        // no-action-bar theme.
        int themeColor = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP
                ? android.R.style.Theme_Translucent_NoTitleBar :
                android.R.style.Theme_Material_NoActionBar;

        outer.childrenPrivacyProtectionEmail = new ChildrenPrivacyProtectionEmail(activity, url, themeColor,
                new CppEmailListener(this));

        outer.childrenPrivacyProtectionEmail.setOnCancelListener(new CppEmailCancelListener(this));
        outer.childrenPrivacyProtectionEmail.setOnDismissListener(new CppEmailDismissListener(this));

        if (!activity.isFinishing()) {
            // The window is non-focusable just while show() runs, and the flag is cleared right
            // after.
            outer.childrenPrivacyProtectionEmail.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            outer.childrenPrivacyProtectionEmail.show();
            outer.childrenPrivacyProtectionEmail.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            if (!isFromShowCppAge) {
                if (null != listener) {
                    listener.onOpened();
                }
            }
        } else {

            // A dialog that never showed gets no dismiss callback, so here the field is reset
            // directly rather than by CppEmailDismissListener.
            if (!isFromShowCppAge) {
                if (null != listener) {
                    listener.onFailed();
                }

                outer.childrenPrivacyProtectionEmail = null;
            }
        }
    }
}
