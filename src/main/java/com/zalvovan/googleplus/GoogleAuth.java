/*
 * Runs Google games sign-in and sign-out for one Activity and reports the server auth code,
 * account id and player id to a listener. signIn launches the sign-in intent, and the Activity
 * must forward its results to onActivityResult; a successful account then triggers a
 * current-player lookup, and only that finishing calls onConnected. The state field serialises
 * work: a signIn made while state is 1 is queued and replayed by runNextPending after a sign-in or
 * sign-out finishes. Helper callback classes in the same package read and write these
 * package-private fields directly.
 */
package com.zalvovan.googleplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zalvovan.util.Utils;

import java.util.LinkedList;
import java.util.Queue;

public class GoogleAuth {
    static final String TAG = GoogleAuth.class.getSimpleName();

    public interface GoogleAuthListener {
        public void onConnected(int requestCode, String gamerId, String authCode, String googleUserId);
        public void onConnectionFailed(int requestCode, int errorCode, String errorDesc);
    }

    Activity activity;
    GoogleSignInClient signInClient; //api, scope 포함
    GoogleAuthListener googleAuthListener;
    int requestCode;
    /**
     * The three identifiers are reset to "" rather than null whenever a sign-in starts or a
     * sign-out ends.
     */
    String authCode = "";
    String googleUserId = "";  //google api 에서 획득한 유저 인덱스 , gamerId 와 다른 값
    String gamerId = "";
    volatile int state = 0; // 0: Unconnected, 1: Connecting ,2: Connected
    /**
     * Holds deferred signIn calls; runNextPending takes them out one at a time.
     */
    volatile Queue<Runnable> pendingActions;

    public interface SignOutListener {
        void onComplete();
    }

    //plusScope 를 지원할지 여부에 따라 구글 초기화
    public GoogleAuth(Activity activity, boolean plusScope) {
        this.activity = activity;
        this.state = 0;
        this.authCode = "";
        this.googleUserId = "";
        this.gamerId = "";

        pendingActions = new LinkedList<>();

        // Asks for the games sign-in scope plus a server auth code for the client id from manifest
        // meta-data, which is "" when that entry is absent.
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(getServerClientId(activity));
        Log.i("Zalvovan-Google", "addPlusScope " + plusScope);
        // With plusScope the options also call requestId(), which asks for the account id later
        // read into googleUserId.
        if (plusScope)
            gsoBuilder.requestId();
        GoogleSignInOptions gso = gsoBuilder.build();
        signInClient = GoogleSignIn.getClient(this.activity, gso);
    }


    /**
     * Request code matched in onActivityResult; results with any other code are ignored.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * SignIn 작업을 수행한다.
     */
    void startSignInIntent() {
        Intent intent = signInClient.getSignInIntent();
        activity.startActivityForResult(intent, RC_SIGN_IN);
    }

    //intent 결과들 처리
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The Activity can pass every result through here, since only RC_SIGN_IN results are
        // handled.
        if (requestCode == RC_SIGN_IN) {
            com.zalvovan.Log.d(TAG, "onActivityResult, requestCode = " + requestCode
                    + ", responseCode = " + resultCode+", intent="+intent);

            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(intent);

            if (task.isSuccessful()) {
                GoogleSignInAccount account = task.getResult();
                handleSignInAccount(account);
            } else {
                Exception e = task.getException();
                if ( e instanceof ApiException){
                    ApiException apiException = (ApiException) e;
                    int ret = apiException.getStatusCode();
                    // State goes back to 0 before the listener runs, so a signIn made from
                    // onConnectionFailed starts at once instead of being queued.
                    state = 0;
                    if ( googleAuthListener != null )
                        googleAuthListener.onConnectionFailed(this.requestCode, ret, apiException.getMessage());
                    runNextPending();
                } else {
                    // Failures that are not ApiException are reported with the fixed code 65538.
                    state = 0;
                    if ( googleAuthListener != null )
                        googleAuthListener.onConnectionFailed(this.requestCode, 65538, e.getMessage());
                    runNextPending();
                }
            }
        }
    }

    //listener를 셋팅하고 startSignIntent
    public void signIn(final int requestCode, final GoogleAuthListener listener) {
        com.zalvovan.Log.d(TAG, "current google auth state : " + state);
        // While a sign-in is in progress the call is wrapped and queued; when dequeued it
        // re-enters signIn, so it queues again if another sign-in is by then connecting. State 2
        // does not block, so a connected instance starts a fresh sign-in.
        if (state == 1) {  //pending
            final Runnable action = new Runnable() {
                @Override
                public void run() {
                    signIn(requestCode, listener);
                }
            };
            pendingActions.add(action);
        } else {
            // Request code and listener are overwritten by each new sign-in, so an earlier
            // listener hears no later results.
            this.requestCode = requestCode;
            this.googleAuthListener = listener;

            this.state = 1;
            this.authCode = "";
            this.googleUserId = "";
            this.gamerId = "";
            startSignInIntent();
        }
    }

    //현재 signInAccount와 인증되지 않는 경우에는 signout작업을 수행한다.-> 그렇지 않은 경우 signOut 작업을 해준다.
    public void signOut(final SignOutListener listener) {
        // With a cached account, a silent sign-in is run first and SilentSignInCallback performs
        // the actual sign-out; this method neither checks nor queues on state.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if ( account != null ) {
            // try silentSignIn in order to sign out with account object
            Task<GoogleSignInAccount> task = signInClient.silentSignIn();

            task.addOnCompleteListener(activity, new SilentSignInCallback(this, listener));
        } else {
            com.zalvovan.Log.d(TAG, "signOut: not authenticated");
            state = 0;
            authCode = "";
            googleUserId = "";
            gamerId = "";
            if ( listener != null )
                listener.onComplete();

            // Even with no account, a queued signIn is resumed here.
            runNextPending();
        }
    }


    void handleSignInAccount(GoogleSignInAccount account) {
        com.zalvovan.Log.d(TAG, "onConnected() called. Sign in successful!");

        // Auth code and account id are stored now, but state stays 1 until the player lookup
        // completes, so signIn calls made meanwhile are still queued.
        this.authCode = account.getServerAuthCode();
        this.googleUserId = account.getId();

        PlayersClient playerClient = Games.getPlayersClient(activity, account);
        playerClient.getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(Task<Player> task) {
                try {
                    Player _player = task.getResult(ApiException.class);
                    gamerId = _player.getPlayerId();
                    // State becomes 2 only after the player id is known, and before the listener
                    // is told.
                    state = 2;
                    if ( googleAuthListener != null ) {
                        com.zalvovan.Log.i(TAG, "google gamerId: " + gamerId);
                        com.zalvovan.Log.i(TAG, "google googleUserId: " + googleUserId);
                        googleAuthListener.onConnected(requestCode, gamerId, authCode, googleUserId);
                    }
                    runNextPending();
                } catch(com.google.android.gms.common.api.ApiException e) {
                    int ret = e.getStatusCode();
                    state = 0;
                    if ( googleAuthListener != null )
                        googleAuthListener.onConnectionFailed(requestCode, ret, e.getMessage());
                    runNextPending();
                }
            }
        });
    }

    /**
     * Runs at most one queued action per call; the chain continues because that action's own
     * completion calls this method again.
     */
    final void runNextPending() {
        if (pendingActions.peek() != null) {
            Runnable action = pendingActions.poll();
            if (action != null)
                action.run();
        }
    }

    String getServerClientId(Context context) {
        if (context == null) {
            com.zalvovan.Log.e(TAG, "context is null");
            return "";
        }

        // Returns "" for a null context or a missing "google.client.id" meta-data entry.
        String clientId = Utils.getMetaDataString(context, "google.client.id");
        if (clientId == null) {
            return "";
        }
        return clientId;
    }
}
