/*
 * Wraps a caller's OTP-info listener. Each callback is logged with the result, the OTPInfo and the
 * restriction input, and failures are reported. When a listener exists, a RequestOTPInfoRunnable
 * passes all three to it on the UI thread of the activity captured at construction.
 */
package com.zalvovan;

import android.app.Activity;

class RequestOTPInfoCallback implements Session.RequestOTPInfoListener {
    final Session.RequestOTPInfoListener listener;
    final Activity activity;

    RequestOTPInfoCallback(Session session, Session.RequestOTPInfoListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onReceived(final Result result, final Session.OTPInfo OTPInfo, final Session.RestrictOTPInput input) {
        String returnLog = result + " OTPInfo : " + OTPInfo + " RestrictOTPInput : " + input;
        Log.d(Session.class.getName(), "requestOTPInfo_callback " + returnLog);
        Log.APICallback("void Session.requestOTPInfo()", returnLog);
        Session.reportFailure("requestOTPInfo", result);

        // Nothing is queued when there is no listener, although the log and the failure report
        // above still happen.
        if (listener != null) {
            activity.runOnUiThread(new RequestOTPInfoRunnable(this, result, OTPInfo, input));
        }
    }
}
