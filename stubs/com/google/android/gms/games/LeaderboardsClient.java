// Stand-in for Google Play Games Services (com.google.android.gms:play-services-games), which Maven
// Central does not serve: only the members the code calls. Scores are kept per account and leaderboard, the best
// one staying.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
    /** "accountId:leaderboardId" to the best score submitted. */
    public static final Map<String, Long> scores = new HashMap<>();
    private final GoogleSignInAccount account;

    LeaderboardsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /** The intent of the Games app's leaderboards screen. */
    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (scores) {
            // The larger score always stays here, whereas a Play Games leaderboard can be set to
            // rank lower scores higher.
            scores.merge(account.getId() + ":" + leaderboardId, score, Math::max);
        }
    }
}
