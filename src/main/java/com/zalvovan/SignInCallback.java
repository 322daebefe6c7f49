/*
 * Wraps a caller's sign-in listener. It logs and reports the result, then, if a listener exists,
 * posts it to the UI thread of the activity captured at construction through a SignInRunnable.
 */
package com.zalvovan;

import android.app.Activity;

class SignInCallback implements Session.SignInListener {
    final Session.SignInListener listener;
    final Activity activity;

    SignInCallback(Session session, Session.SignInListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onSignIn(final Result result) {
        // The result must be non-null here, because toString is called on it directly.
        String returnLog = result.toString();
        Log.d(Session.class.getName(), "signIn_callback " + returnLog);
        Log.APICallback("void Session.signIn()", returnLog);
        Session.reportFailure("signIn", result);

        if (listener != null) {
            activity.runOnUiThread(new SignInRunnable(this, result));
        }
    }
}
