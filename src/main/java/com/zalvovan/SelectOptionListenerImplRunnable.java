/*
 * Runs on the UI thread and passes the stored result to the SelectOptionListenerImpl's listener.
 * The owner checks that listener for null before posting.
 */
package com.zalvovan;

class SelectOptionListenerImplRunnable implements Runnable {
    final SelectOptionListenerImpl owner;
    final Result result;

    SelectOptionListenerImplRunnable(SelectOptionListenerImpl owner, Result result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        owner.listener.onSelect(result);
    }
}
