/*
 * On the UI thread, hands the stored result, OTPInfo and restriction input to the
 * RequestOTPInfoListenerImpl's listener. The owner posts it only when that listener is non-null.
 */
package com.zalvovan;

class RequestOTPInfoListenerImplRunnable implements Runnable {
    final RequestOTPInfoListenerImpl owner;
    final Result result;
    final Session.OTPInfo OTPInfo;
    final Session.RestrictOTPInput input;

    RequestOTPInfoListenerImplRunnable(RequestOTPInfoListenerImpl owner, Result result, Session.OTPInfo OTPInfo, Session.RestrictOTPInput input) {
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
