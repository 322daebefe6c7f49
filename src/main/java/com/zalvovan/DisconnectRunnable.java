/*
 * On the UI thread, passes the stored result to the DisconnectCallback's listener. That callback
 * posts it only when the listener exists.
 */
package com.zalvovan;

class DisconnectRunnable implements Runnable {
    final DisconnectCallback owner;
    final Result result;

    DisconnectRunnable(DisconnectCallback owner, Result result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        owner.listener.onDisconnect(result);
    }
}
