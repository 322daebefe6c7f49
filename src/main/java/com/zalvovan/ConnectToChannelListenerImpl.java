/*
 * Wraps a caller's connect-to-channel listener and keeps the owning Session and the requested
 * channel. Each callback is logged with channel, result and option list, and failures are reported
 * through Session.reportFailure. Only when a listener is present does a
 * ConnectToChannelListenerImplRunnable deliver the result and options on the stored activity's UI
 * thread.
 */
package com.zalvovan;

import android.app.Activity;

import java.util.List;

class ConnectToChannelListenerImpl implements Session.ConnectToChannelListener {
    final Session session;
    final String channel;
    final Session.ConnectToChannelListener listener;
    final Activity activity;

    ConnectToChannelListenerImpl(Session session, String channel, Session.ConnectToChannelListener listener, Activity activity) {
        this.session = session;
        this.channel = channel;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onConnect(final Result result, final List<Session.ChannelConnectOption> channelConnectOptionList) {
        String returnLog = channel + "\n" + result + "\n" + "channelConnectOptionList : " + channelConnectOptionList;
        Log.d(Session.class.getName(), "connectToChannel_callback " + returnLog);
        Log.APICallback("void Session.connectToChannel()", returnLog);
        Session.reportFailure("connectToChannel", result);

        // The listener is checked before posting, so a missing listener means nothing is queued on
        // the UI thread at all.
        if (listener != null) {
            activity.runOnUiThread(new ConnectToChannelListenerImplRunnable(this, result, channelConnectOptionList));
        }
    }
}
