/*
 * Completion handler for a current-player lookup on behalf of a GoogleAuth. On success it stores
 * the player id, marks the instance connected (2) and calls onConnected with the stored request
 * code and identifiers; an ApiException resets state to 0 and reports the status code. Either way
 * the next queued action runs.
 */
package com.zalvovan.googleplus;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zalvovan.Log;

class PlayerLoadCallback implements OnCompleteListener<Player> {
    final GoogleAuth googleAuth;

    PlayerLoadCallback(GoogleAuth googleAuth) {
        this.googleAuth = googleAuth;
    }

    @Override
    public void onComplete(Task<Player> task) {
        try {
            // getResult(ApiException.class) throws an ApiException failure as that type; other
            // failure types are not caught here.
            Player player = task.getResult(ApiException.class);
            googleAuth.gamerId = player.getPlayerId();
            // State is set to 2 before the listener runs, so the listener already sees the
            // instance as connected.
            googleAuth.state = 2;
            if ( googleAuth.googleAuthListener != null ) {
                Log.i(GoogleAuth.TAG, "google gamerId: " + googleAuth.gamerId);
                Log.i(GoogleAuth.TAG, "google googleUserId: " + googleAuth.googleUserId);
                googleAuth.googleAuthListener.onConnected(googleAuth.requestCode, googleAuth.gamerId, googleAuth.authCode, googleAuth.googleUserId);
            }
            googleAuth.runNextPending();
        } catch(com.google.android.gms.common.api.ApiException e) {
            int ret = e.getStatusCode();
            googleAuth.state = 0;
            if ( googleAuth.googleAuthListener != null )
                googleAuth.googleAuthListener.onConnectionFailed(googleAuth.requestCode, ret, e.getMessage());
            googleAuth.runNextPending();
        }
    }
}
