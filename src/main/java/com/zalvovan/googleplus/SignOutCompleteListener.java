/*
 * Ends a sign-out started by SilentSignInCallback: it clears the identifiers, sets state to 0,
 * notifies the sign-out listener and resumes the queue.
 */
package com.zalvovan.googleplus;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class SignOutCompleteListener implements OnCompleteListener<Void> {
    final SilentSignInCallback callback;

    SignOutCompleteListener(SilentSignInCallback parent) {
        this.callback = parent;
    }

    @Override
    public void onComplete(Task<Void> voidTask) {
        // The task outcome is not checked, so a failed signOut is still treated locally as signed
        // out.
        callback.googleAuth.state = 0;
        callback.googleAuth.authCode = "";
        callback.googleAuth.googleUserId = "";
        callback.googleAuth.gamerId = "";
        if ( callback.signOutListener != null )
            callback.signOutListener.onComplete();

        callback.googleAuth.runNextPending();
    }
}
