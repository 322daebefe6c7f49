/*
 * Wraps a caller's channel sign-in listener. Each event is logged, failures go to
 * Session.reportFailure, and if a listener was given the result and channel are posted through a
 * ChannelSignInRunnable to the UI thread of the activity captured at construction.
 */
package com.zalvovan;

import android.app.Activity;

class ChannelSignInCallback implements Session.ChannelSignInListener {
    final Session.ChannelSignInListener listener;
    final Activity activity;

    ChannelSignInCallback(Session session, Session.ChannelSignInListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onChannelSignIn(final Result result, final String channel) {
        String returnLog = result + "\n" + "channel : " + channel;
        Log.d(Session.class.getName(), "setChannelSignInListener_callback " + returnLog);
        Log.APICallback("void Session.setChannelSignInListener()", returnLog);
        Session.reportFailure("setChannelSignInListener", result);

        // The null check happens here, before posting, so the runnable can call the listener
        // without checking again.
        if (listener != null) {
            activity.runOnUiThread(new ChannelSignInRunnable(this, result, channel));
        }
    }
}
