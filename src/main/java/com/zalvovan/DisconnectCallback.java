/*
 * Wraps a caller's disconnect listener for one channel. The channel and result are logged and
 * failures are reported. When a listener exists, a DisconnectRunnable gives it the result on the
 * UI thread of the activity captured at construction.
 */
package com.zalvovan;

import android.app.Activity;

class DisconnectCallback implements Session.DisconnectFromChannelListener {
    final String channel;
    final Session.DisconnectFromChannelListener listener;
    final Activity activity;

    DisconnectCallback(Session session, String channel, Session.DisconnectFromChannelListener listener, Activity activity) {
        this.channel = channel;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onDisconnect(final Result result) {
        // The channel appears only in these log lines, because onDisconnect hands the listener
        // nothing but the result.
        String returnLog = channel + ", " + result;
        Log.d(Session.class.getName(), "disconnectFromChannel_callback " + returnLog);
        Log.APICallback("void Session.disconnectFromChannel()", returnLog);
        Session.reportFailure("disconnectFromChannel", result);

        if (listener != null) {
            activity.runOnUiThread(new DisconnectRunnable(this, result));
        }
    }
}
