/*
 * Hands the stored result to the SelectOptionCallback's listener on the UI thread. It is posted
 * only for a non-null listener.
 */
package com.zalvovan;

class SelectOptionRunnable implements Runnable {
    final SelectOptionCallback owner;
    final Result result;

    SelectOptionRunnable(SelectOptionCallback owner, Result result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        owner.listener.onSelect(result);
    }
}
