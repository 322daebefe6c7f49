/*
 * Runs on the UI thread and hands a stored sign-in result and channel name to its owner's
 * listener. The owner posts it only when that final listener is non-null.
 */
package com.zalvovan;

class ChannelSignInListenerImplRunnable implements Runnable {
    final ChannelSignInListenerImpl owner;
    final Result result;
    final String channel;

    ChannelSignInListenerImplRunnable(ChannelSignInListenerImpl owner, Result result, String channel) {
        this.owner = owner;
        this.result = result;
        this.channel = channel;
    }

    @Override
    public void run() {
        owner.listener.onChannelSignIn(result, channel);
    }
}
