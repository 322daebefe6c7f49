/*
 * Calls the SignInCallback's listener with the stored result on the UI thread. The callback posts
 * it only when the listener exists.
 */
package com.zalvovan;

class SignInRunnable implements Runnable {
    final SignInCallback owner;
    final Result result;

    SignInRunnable(SignInCallback owner, Result result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        owner.listener.onSignIn(result);
    }
}
