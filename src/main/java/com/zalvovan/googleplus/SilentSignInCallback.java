/*
 * Handles the silent sign-in that GoogleAuth.signOut starts. Success means an account is active,
 * so signOut is requested and SignOutCompleteListener finishes the work; failure is taken as
 * already signed out and local state is cleared here.
 */
package com.zalvovan.googleplus;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zalvovan.Log;

class SilentSignInCallback implements OnCompleteListener<GoogleSignInAccount> {
    final GoogleAuth googleAuth;
    final GoogleAuth.SignOutListener signOutListener;

    SilentSignInCallback(GoogleAuth googleAuth, GoogleAuth.SignOutListener listener) {
        this.googleAuth = googleAuth;
        this.signOutListener = listener;
    }

    @Override
    public void onComplete(Task<GoogleSignInAccount> task) {
        if (task.isSuccessful()) {
            // already signed in
            Task<Void> signOutTask = googleAuth.signInClient.signOut();
            signOutTask.addOnCompleteListener(new SignOutCompleteListener(this));
        } else {
            // already signed out?
            Log.d(GoogleAuth.TAG, "already signOut");
            // This branch matches SignOutCompleteListener, so the caller's listener is notified
            // and the queue resumes whichever way the silent sign-in ends.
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
