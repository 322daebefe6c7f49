/*
 * Wraps a caller's copy-player-ID listener and keeps the owning Session. Each result is logged,
 * and failures are reported through Session.reportFailure. When a listener exists, a
 * CopyPlayerIDListenerImplRunnable delivers the result and restriction input on the stored
 * activity's UI thread.
 */
package com.zalvovan;

import android.app.Activity;

class CopyPlayerIDListenerImpl implements Session.CopyPlayerIDWithOTPListener {
    final Session session;
    final Session.CopyPlayerIDWithOTPListener listener;
    final Activity activity;

    CopyPlayerIDListenerImpl(Session session, Session.CopyPlayerIDWithOTPListener listener, Activity activity) {
        this.session = session;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onCopy(final Result result, final Session.RestrictOTPInput input) {
        String returnLog = result + " RestrictOTPInput : " + input;
        // Only the result goes to the debug log; returnLog, which adds the restriction input, goes
        // to the API callback log.
        Log.d(Session.class.getName(), "copyPlayerIDWithOTP_callback " + result);
        Log.APICallback("void Session.copyPlayerIDWithOTP()", returnLog);
        Session.reportFailure("copyPlayerIDWithOTP", result);

        if (listener != null) {
            activity.runOnUiThread(new CopyPlayerIDListenerImplRunnable(this, result, input));
        }
    }
}
