/*
 * Completes a sign-out begun by SignOutRequestCallback by clearing GoogleAuth's identifiers,
 * setting state 0, notifying the sign-out listener and running the next queued action.
 */
package com.zalvovan.googleplus;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class SignOutRequestCompleteListener implements OnCompleteListener<Void> {
    final SignOutRequestCallback callback;

    SignOutRequestCompleteListener(SignOutRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onComplete(Task<Void> voidTask) {
        // The result of voidTask is ignored, so a failed signOut still resets local state and
        // notifies.
        callback.googleAuth.state = 0;
        callback.googleAuth.authCode = "";
        callback.googleAuth.googleUserId = "";
        callback.googleAuth.gamerId = "";
        if ( callback.signOutListener != null )
            callback.signOutListener.onComplete();

        callback.googleAuth.runNextPending();
    }
}
