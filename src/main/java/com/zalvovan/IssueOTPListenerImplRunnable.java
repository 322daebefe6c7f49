/*
 * Runs on the UI thread and gives the IssueOTPListenerImpl's listener the stored result, OTP and
 * history list. The list is kept as a raw List and passed back as the same reference. It is posted
 * only for a non-null listener.
 */
package com.zalvovan;

import java.util.List;

class IssueOTPListenerImplRunnable implements Runnable {
    final IssueOTPListenerImpl owner;
    final Result result;
    final String OTP;
    final List OTPAuthenticationHistoryList;

    IssueOTPListenerImplRunnable(IssueOTPListenerImpl owner, Result result, String OTP, List OTPAuthenticationHistoryList) {
        this.owner = owner;
        this.result = result;
        this.OTP = OTP;
        this.OTPAuthenticationHistoryList = OTPAuthenticationHistoryList;
    }

    @Override
    public void run() {
        owner.listener.onIssue(result, OTP, OTPAuthenticationHistoryList);
    }
}
