/*
 * Calls the RequestOTPInfoCallback's listener with the stored result, OTPInfo and restriction
 * input when run on the UI thread. The callback posts it only for a non-null listener.
 */
package com.zalvovan;

class RequestOTPInfoRunnable implements Runnable {
    final RequestOTPInfoCallback owner;
    final Result result;
    final Session.OTPInfo OTPInfo;
    final Session.RestrictOTPInput input;

    RequestOTPInfoRunnable(RequestOTPInfoCallback owner, Result result, Session.OTPInfo OTPInfo, Session.RestrictOTPInput input) {
        this.owner = owner;
        this.result = result;
        this.OTPInfo = OTPInfo;
        this.input = input;
    }

    @Override
    public void run() {
        owner.listener.onReceived(result, OTPInfo, input);
    }
}
