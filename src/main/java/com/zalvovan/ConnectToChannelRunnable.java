/*
 * On the UI thread, passes the stored result and option list to the ConnectToChannelCallback's
 * listener. The raw List field goes back to the typed listener as the same reference.
 */
package com.zalvovan;

import java.util.List;

class ConnectToChannelRunnable implements Runnable {
    final ConnectToChannelCallback owner;
    final Result result;
    final List channelConnectOptionList;

    ConnectToChannelRunnable(ConnectToChannelCallback owner, Result result, List channelConnectOptionList) {
        this.owner = owner;
        this.result = result;
        this.channelConnectOptionList = channelConnectOptionList;
    }

    @Override
    public void run() {
        owner.listener.onConnect(result, channelConnectOptionList);
    }
}
