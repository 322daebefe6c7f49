/*
 * Wraps a caller's OTP-issue listener. Each callback is logged with its result, OTP and
 * authentication history, and failures go to Session.reportFailure. If a listener exists, an
 * IssueOTPRunnable delivers all three on the UI thread of the activity captured at construction.
 */
package com.zalvovan;

import android.app.Activity;

import java.util.List;

class IssueOTPCallback implements Session.IssueOTPListener {
    final Session.IssueOTPListener listener;
    final Activity activity;

    IssueOTPCallback(Session session, Session.IssueOTPListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onIssue(final Result result, final String OTP, final List<Session.OTPAuthenticationHistory> OTPAuthenticationHistoryList) {
        String returnLog = result + " OTP : " + OTP + ", OTPAuthenticationHistoryList : " + OTPAuthenticationHistoryList;
        Log.d(Session.class.getName(), "issueOTP_callback " + returnLog);
        Log.APICallback("void Session.issueOTP()", returnLog);
        Session.reportFailure("issueOTP", result);

        // The OTP and history list are handed on as the same references that arrived here.
        if (listener != null) {
            activity.runOnUiThread(new IssueOTPRunnable(this, result, OTP, OTPAuthenticationHistoryList));
        }
    }
}
