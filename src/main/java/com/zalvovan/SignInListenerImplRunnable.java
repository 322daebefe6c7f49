/*
 * Runs on the UI thread and passes the stored sign-in result to the SignInListenerImpl's listener.
 * It is posted only for a non-null listener.
 */
package com.zalvovan;

class SignInListenerImplRunnable implements Runnable {
    final SignInListenerImpl owner;
    final Result result;

    SignInListenerImplRunnable(SignInListenerImpl owner, Result result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        owner.listener.onSignIn(result);
    }
}
