/*
 * Wraps a caller's copy-player-ID listener. It logs and reports each result, then, if a listener
 * exists, posts the result and restriction input to the captured activity's UI thread through a
 * CopyPlayerIDRunnable.
 */
package com.zalvovan;

import android.app.Activity;

class CopyPlayerIDCallback implements Session.CopyPlayerIDWithOTPListener {
    final Session.CopyPlayerIDWithOTPListener listener;
    final Activity activity;

    CopyPlayerIDCallback(Session session, Session.CopyPlayerIDWithOTPListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onCopy(final Result result, final Session.RestrictOTPInput input) {
        String returnLog = result + " RestrictOTPInput : " + input;
        // The debug line carries only the result, while the API callback log below also includes
        // the restriction input.
        Log.d(Session.class.getName(), "copyPlayerIDWithOTP_callback " + result);
        Log.APICallback("void Session.copyPlayerIDWithOTP()", returnLog);
        Session.reportFailure("copyPlayerIDWithOTP", result);

        if (listener != null) {
            activity.runOnUiThread(new CopyPlayerIDRunnable(this, result, input));
        }
    }
}
