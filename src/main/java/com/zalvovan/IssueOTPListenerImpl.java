/*
 * Wraps a caller's OTP-issue listener and keeps the owning Session. It logs the result, the OTP
 * and the history list, and reports failures through Session.reportFailure. Only when a listener
 * is present does an IssueOTPListenerImplRunnable pass these to it on the stored activity's UI
 * thread.
 */
package com.zalvovan;

import android.app.Activity;

import java.util.List;

class IssueOTPListenerImpl implements Session.IssueOTPListener {
    final Session session;
    final Session.IssueOTPListener listener;
    final Activity activity;

    IssueOTPListenerImpl(Session session, Session.IssueOTPListener listener, Activity activity) {
        this.session = session;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onIssue(final Result result, final String OTP, final List<Session.OTPAuthenticationHistory> OTPAuthenticationHistoryList) {
        String returnLog = result + " OTP : " + OTP + ", OTPAuthenticationHistoryList : " + OTPAuthenticationHistoryList;
        Log.d(Session.class.getName(), "issueOTP_callback " + returnLog);
        Log.APICallback("void Session.issueOTP()", returnLog);
        Session.reportFailure("issueOTP", result);

        if (listener != null) {
            activity.runOnUiThread(new IssueOTPListenerImplRunnable(this, result, OTP, OTPAuthenticationHistoryList));
        }
    }
}
