/*
 * Reacts to a silent sign-in before sign-out: on success it calls signOut and lets
 * SignOutRequestCompleteListener finish; on failure it treats the user as already signed out and
 * clears local state here.
 */
package com.zalvovan.googleplus;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zalvovan.Log;

class SignOutRequestCallback implements OnCompleteListener<GoogleSignInAccount> {
    final GoogleAuth googleAuth;
    final GoogleAuth.SignOutListener signOutListener;

    SignOutRequestCallback(GoogleAuth googleAuth, GoogleAuth.SignOutListener listener) {
        this.googleAuth = googleAuth;
        this.signOutListener = listener;
    }

    @Override
    public void onComplete(Task<GoogleSignInAccount> task) {
        if (task.isSuccessful()) {
            // The completion listener is added without an Activity, so it is not tied to the
            // Activity's lifecycle.
            Task<Void> signOutTask = googleAuth.signInClient.signOut();
            signOutTask.addOnCompleteListener(new SignOutRequestCompleteListener(this));
        } else {
            Log.d(GoogleAuth.TAG, "already signOut");
            // Clearing state and calling the listener here means onComplete fires in either
            // branch.
            googleAuth.state = 0;
            googleAuth.authCode = "";
            googleAuth.googleUserId = "";
            googleAuth.gamerId = "";
            if ( signOutListener != null )
                signOutListener.onComplete();

            googleAuth.runNextPending();
        }
    }
}
