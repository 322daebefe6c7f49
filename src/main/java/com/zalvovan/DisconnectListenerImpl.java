/*
 * Wraps a caller's disconnect listener and keeps the owning Session and channel. Each result is
 * logged with the channel and passed to Session.reportFailure. Then, only if a listener was
 * supplied, a DisconnectListenerImplRunnable hands the result to it on the stored activity's UI
 * thread.
 */
package com.zalvovan;

import android.app.Activity;

class DisconnectListenerImpl implements Session.DisconnectFromChannelListener {
    final Session session;
    final String channel;
    final Session.DisconnectFromChannelListener listener;
    final Activity activity;

    DisconnectListenerImpl(Session session, String channel, Session.DisconnectFromChannelListener listener, Activity activity) {
        this.session = session;
        this.channel = channel;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onDisconnect(final Result result) {
        String returnLog = channel + ", " + result;
        Log.d(Session.class.getName(), "disconnectFromChannel_callback " + returnLog);
        Log.APICallback("void Session.disconnectFromChannel()", returnLog);
        Session.reportFailure("disconnectFromChannel", result);

        if (listener != null) {
            activity.runOnUiThread(new DisconnectListenerImplRunnable(this, result));
        }
    }
}
