/*
 * When run on the UI thread, delivers a captured result and channel to the ChannelSignInCallback's
 * listener. That callback posts it only for a non-null listener.
 */
package com.zalvovan;

class ChannelSignInRunnable implements Runnable {
    final ChannelSignInCallback owner;
    final Result result;
    final String channel;

    ChannelSignInRunnable(ChannelSignInCallback owner, Result result, String channel) {
        this.owner = owner;
        this.result = result;
        this.channel = channel;
    }

    @Override
    public void run() {
        owner.listener.onChannelSignIn(result, channel);
    }
}
