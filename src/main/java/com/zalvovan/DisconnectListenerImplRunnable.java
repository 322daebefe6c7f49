/*
 * Calls the DisconnectListenerImpl's listener with the stored result on the UI thread. The owner
 * posts it only for a non-null listener.
 */
package com.zalvovan;

class DisconnectListenerImplRunnable implements Runnable {
    final DisconnectListenerImpl owner;
    final Result result;

    DisconnectListenerImplRunnable(DisconnectListenerImpl owner, Result result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        owner.listener.onDisconnect(result);
    }
}
