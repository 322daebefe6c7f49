/*
 * Wraps a caller's connect-to-channel listener for one requested channel. Each callback is logged
 * with the channel, the result and the offered connection options, and failures go to
 * Session.reportFailure. When a listener exists, a ConnectToChannelRunnable passes the result and
 * option list to it on the UI thread of the activity given at construction.
 */
package com.zalvovan;

import android.app.Activity;

import java.util.List;

class ConnectToChannelCallback implements Session.ConnectToChannelListener {
    /**
     * The requested channel is kept only so that each log line names it; it is not passed on to
     * the listener.
     */
    final String channel;
    final Session.ConnectToChannelListener listener;
    final Activity activity;

    ConnectToChannelCallback(Session session, String channel, Session.ConnectToChannelListener listener, Activity activity) {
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

        if (listener != null) {
            activity.runOnUiThread(new ConnectToChannelRunnable(this, result, channelConnectOptionList));
        }
    }
}
