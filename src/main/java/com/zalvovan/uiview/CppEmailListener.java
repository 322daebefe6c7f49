/*
 * Relays the email dialog's events. A close saves COPPA status 4 before telling the task's
 * listener onClosed, and a reward is passed on as onRewarded. Log and exception reports go to the
 * static TermsOfService reporters.
 */
package com.zalvovan.uiview;

import com.zalvovan.uiview.tos.ChildrenPrivacyProtectionEmail;

class CppEmailListener implements ChildrenPrivacyProtectionEmail.Listener {
    final ShowCppEmailTask task;

    CppEmailListener(final ShowCppEmailTask task) {
        this.task = task;
    }

    @Override
    public void onClosed() {
        task.outer.saveCoppaStatus(4);

        if (null != task.listener) {
            task.listener.onClosed();
        }
    }

    @Override
    public void onRewarded() {
        if (null != task.listener) {
            task.listener.onRewarded();
        }
    }

    @Override
    public void onReportPlatformLog(String handledMessage, int detailCode) {
        // Platform logs are sent only while crash reporting is enabled, but handled exceptions are
        // passed on without that check.
        if (TermsOfService.crashReportEnabled) {
            TermsOfService.reportPlatformLog(handledMessage, detailCode);
        }
    }

    @Override
    public void onReportHandledException(Exception e) {
        TermsOfService.reportHandledException(e);
    }
}
