/*
 * Wraps a caller's sign-in listener and keeps the owning Session. Each result is logged and passed
 * to Session.reportFailure. When a listener was supplied, a SignInListenerImplRunnable delivers
 * the result on the stored activity's UI thread.
 */
package com.zalvovan;

import android.app.Activity;

class SignInListenerImpl implements Session.SignInListener {
    final Session session;
    final Session.SignInListener listener;
    final Activity activity;

    SignInListenerImpl(Session session, Session.SignInListener listener, Activity activity) {
        this.session = session;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onSignIn(final Result result) {
        String returnLog = result.toString();
        Log.d(Session.class.getName(), "signIn_callback " + returnLog);
        Log.APICallback("void Session.signIn()", returnLog);
        Session.reportFailure("signIn", result);

        // Nothing is queued for a missing listener, yet the log and the failure report above still
        // run.
        if (listener != null) {
            activity.runOnUiThread(new SignInListenerImplRunnable(this, result));
        }
    }
}
