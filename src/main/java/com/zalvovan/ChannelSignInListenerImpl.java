/*
 * Wraps a caller's channel sign-in listener and also keeps the Session it was built with. Each
 * event is logged and failures are reported through Session.reportFailure. Only when a listener
 * was supplied does a ChannelSignInListenerImplRunnable deliver the result and channel, on the UI
 * thread of the stored activity.
 */
package com.zalvovan;

import android.app.Activity;

class ChannelSignInListenerImpl implements Session.ChannelSignInListener {
    final Session session;
    final Session.ChannelSignInListener listener;
    final Activity activity;

    ChannelSignInListenerImpl(Session session, Session.ChannelSignInListener listener, Activity activity) {
        this.session = session;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onChannelSignIn(final Result result, final String channel) {
        String returnLog = result + "\n" + "channel : " + channel;
        Log.d(Session.class.getName(), "setChannelSignInListener_callback " + returnLog);
        Log.APICallback("void Session.setChannelSignInListener()", returnLog);
        Session.reportFailure("setChannelSignInListener", result);

        // The activity is the one fixed at construction, so results go to its UI thread even if
        // ActivityManager later holds a different activity.
        if (listener != null) {
            activity.runOnUiThread(new ChannelSignInListenerImplRunnable(this, result, channel));
        }
    }
}
