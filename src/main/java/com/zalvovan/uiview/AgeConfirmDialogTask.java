/*
 * Runs the age check: it reads the COPPA age limit from the outer object, builds the age dialog
 * with a result handler, a cancel handler and a dismiss handler, and shows it if the activity is
 * not finishing. The result handler saves the user's choice, the cancel handler reports onFailed,
 * and the dismiss handler clears the stored dialog reference. A successful show sends an
 * impression log and then calls onOpened.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.view.WindowManager;

import com.zalvovan.UIView;
import com.zalvovan.uiview.tos.ChildrenPrivacyProtectionAge;
import com.zalvovan.uiview.tos.TosLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds and shows the age confirmation dialog, and stores it in outer.childrenPrivacyProtectionAge while it is
 * showing.
 */
class AgeConfirmDialogTask implements Runnable{
    final TermsOfService outer;
    final UIView.UIViewListener listener;
    final Activity activity;

    AgeConfirmDialogTask(final TermsOfService outer, final Activity activity, final UIView.UIViewListener listener) {
        this.outer = outer;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void run() {

        // The same limit is passed to the dialog and to AgeConfirmListener, so the age saved for a
        // below-age answer matches the one shown.
        final int adultAge = outer.getCoppaAgeLimit();

        // Below API 21 (Lollipop) the translucent no-title theme is used, otherwise the Material
        // no-action-bar theme.
        int themeColor = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP
                ? android.R.style.Theme_Translucent_NoTitleBar :
                android.R.style.Theme_Material_NoActionBar;

        outer.childrenPrivacyProtectionAge = new ChildrenPrivacyProtectionAge(activity, adultAge, themeColor,
                new AgeConfirmListener(this, adultAge));

        outer.childrenPrivacyProtectionAge.setOnCancelListener(new AgeConfirmCancelListener(this));
        outer.childrenPrivacyProtectionAge.setOnDismissListener(new AgeConfirmDismissListener(this));

        if (!activity.isFinishing()) {
            // The window is made non-focusable for the show() call and focusable again right
            // after, so the flag covers only the moment of showing.
            outer.childrenPrivacyProtectionAge.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            outer.childrenPrivacyProtectionAge.show();
            outer.childrenPrivacyProtectionAge.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("serviceGroupCode", "COPPA");
            data.put("serviceCode", "TermsOfServiceKit");
            data.put("eventType", "IMPRESS_AGE_CONFIRM_DIALOG");

            TosLog.send(401, 1, data);

            if (null != listener) {
                listener.onOpened();
            }
        } else {
            if (null != listener) {
                listener.onFailed();
            }

            // A dialog that was never shown gets no dismiss callback, so the reference is cleared
            // here instead of in AgeConfirmDismissListener.
            outer.childrenPrivacyProtectionAge = null;
        }
    }
}
