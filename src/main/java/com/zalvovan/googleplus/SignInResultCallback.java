/*
 * Handles the result of a sign-in task for GoogleAuth. A successful account goes to
 * handleSignInAccount, which continues with the player lookup. A SIGN_IN_REQUIRED failure falls
 * back to the interactive sign-in intent, while any other failure resets state to 0, reports to
 * the listener and resumes the queue.
 */
package com.zalvovan.googleplus;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class SignInResultCallback implements OnCompleteListener<GoogleSignInAccount> {
    final GoogleAuth googleAuth;

    SignInResultCallback(GoogleAuth googleAuth) {
        this.googleAuth = googleAuth;
    }

    @Override
    public void onComplete(Task<GoogleSignInAccount> task) {
        if (task.isSuccessful()) {
            GoogleSignInAccount account = task.getResult();
            googleAuth.handleSignInAccount(account);
        } else {
            Exception e = task.getException();
            if ( e instanceof ApiException){
                ApiException apiException = (ApiException) e;
                int ret = apiException.getStatusCode();
                // This branch leaves state at 1 and skips runNextPending, since onActivityResult
                // finishes the attempt when the intent returns.
                if ( ret == GoogleSignInStatusCodes.SIGN_IN_REQUIRED ) {
                    // re-sign in
                    googleAuth.startSignInIntent();
                    return;
                } else {
                    googleAuth.state = 0;
                    if ( googleAuth.googleAuthListener != null )
                        googleAuth.googleAuthListener.onConnectionFailed(googleAuth.requestCode, ret, apiException.getMessage());
                }

                googleAuth.runNextPending();
            } else {
                // As in GoogleAuth.onActivityResult, non-ApiException failures are reported with
                // code 65538.
                googleAuth.state = 0;
                if ( googleAuth.googleAuthListener != null )
                    googleAuth.googleAuthListener.onConnectionFailed(googleAuth.requestCode, 65538, e.getMessage());

                googleAuth.runNextPending();
            }
        }
    }
}
