/*
 * Delivers a stored copy result and restriction input to the CopyPlayerIDCallback's listener when
 * run on the UI thread. It is posted only for a non-null listener.
 */
package com.zalvovan;

class CopyPlayerIDRunnable implements Runnable {
    final CopyPlayerIDCallback owner;
    final Result result;
    final Session.RestrictOTPInput input;

    CopyPlayerIDRunnable(CopyPlayerIDCallback owner, Result result, Session.RestrictOTPInput input) {
        this.owner = owner;
        this.result = result;
        this.input = input;
    }

    @Override
    public void run() {
        owner.listener.onCopy(result, input);
    }
}
