/*
 * Delivers a stored result, OTP and authentication history to the IssueOTPCallback's listener on
 * the UI thread. The history is held as a raw List and passed on as the same reference.
 */
package com.zalvovan;

import java.util.List;

class IssueOTPRunnable implements Runnable {
    final IssueOTPCallback owner;
    final Result result;
    final String OTP;
    final List OTPAuthenticationHistoryList;

    IssueOTPRunnable(IssueOTPCallback owner, Result result, String OTP, List OTPAuthenticationHistoryList) {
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
