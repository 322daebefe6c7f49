/*
 * Wraps a caller's OTP-info listener and keeps the owning Session. It logs the result, OTPInfo and
 * restriction input, and sends failures to Session.reportFailure. Only for a non-null listener
 * does it post a RequestOTPInfoListenerImplRunnable that delivers them on the stored activity's UI
 * thread.
 */
package com.zalvovan;

import android.app.Activity;

class RequestOTPInfoListenerImpl implements Session.RequestOTPInfoListener {
    final Session session;
    final Session.RequestOTPInfoListener listener;
    final Activity activity;

    RequestOTPInfoListenerImpl(Session session, Session.RequestOTPInfoListener listener, Activity activity) {
        this.session = session;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onReceived(final Result result, final Session.OTPInfo OTPInfo, final Session.RestrictOTPInput input) {
        String returnLog = result + " OTPInfo : " + OTPInfo + " RestrictOTPInput : " + input;
        Log.d(Session.class.getName(), "requestOTPInfo_callback " + returnLog);
        Log.APICallback("void Session.requestOTPInfo()", returnLog);
        Session.reportFailure("requestOTPInfo", result);

        if (listener != null) {
            activity.runOnUiThread(new RequestOTPInfoListenerImplRunnable(this, result, OTPInfo, input));
        }
    }
}
