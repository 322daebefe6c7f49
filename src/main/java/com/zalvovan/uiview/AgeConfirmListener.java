/*
 * Turns the age dialog's answer into a stored COPPA status and a next step: a valid answer saves
 * status 2, logs SELECT_ABOVE_AGE and reports onClosed, and any other answer saves status 3 and
 * the age limit, logs SELECT_BELOW_AGE and opens the email dialog.
 */
package com.zalvovan.uiview;

import com.zalvovan.uiview.tos.ChildrenPrivacyProtectionAge;
import com.zalvovan.uiview.tos.TosLog;

import java.util.HashMap;
import java.util.Map;

class AgeConfirmListener implements ChildrenPrivacyProtectionAge.Listener {
    final AgeConfirmDialogTask task;
    final int adultAge;

    AgeConfirmListener(final AgeConfirmDialogTask task, final int adultAge) {
        this.task = task;
        this.adultAge = adultAge;
    }

    @Override
    public void onClosed(boolean isValid) {

        if (isValid) {
            task.outer.saveCoppaStatus(2);

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("serviceGroupCode", "COPPA");
            data.put("serviceCode", "TermsOfServiceKit");
            data.put("eventType", "SELECT_ABOVE_AGE");

            TosLog.send(401, 1, data);

            if (null != task.listener) {
                task.listener.onClosed();
            }
        } else {
            task.outer.saveCoppaStatus(3);
            task.outer.saveCoppaAge(adultAge);

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("serviceGroupCode", "COPPA");
            data.put("serviceCode", "TermsOfServiceKit");
            data.put("eventType", "SELECT_BELOW_AGE");

            TosLog.send(401, 1, data);

            // The caller's listener is handed on with true as the last argument, so in this branch
            // the caller hears nothing from this method itself and any later event comes from the
            // email dialog's handlers.
            task.outer.showCoppaEmailDialog(task.listener, adultAge, true);
        }
    }
}
