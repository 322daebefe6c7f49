/*
 * Hands a connect result and its option list to the ConnectToChannelListenerImpl's listener on the
 * UI thread. The list is held as a raw List, and the same reference is passed on unchanged.
 */
package com.zalvovan;

import java.util.List;

class ConnectToChannelListenerImplRunnable implements Runnable {
    final ConnectToChannelListenerImpl owner;
    final Result result;
    final List channelConnectOptionList;

    ConnectToChannelListenerImplRunnable(ConnectToChannelListenerImpl owner, Result result, List channelConnectOptionList) {
        this.owner = owner;
        this.result = result;
        this.channelConnectOptionList = channelConnectOptionList;
    }

    @Override
    public void run() {
        owner.listener.onConnect(result, channelConnectOptionList);
    }
}
