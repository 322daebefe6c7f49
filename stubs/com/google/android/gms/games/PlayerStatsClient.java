// Stand-in for Google Play Games Services (com.google.android.gms:play-services-games), which Maven
// Central does not serve: only the members the code calls. The stats count the sessions each account loaded
// them in this process.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class PlayerStatsClient {
    private static final Map<String, Integer> sessions = new HashMap<>();
    private final GoogleSignInAccount account;

    PlayerStatsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<AnnotatedData<PlayerStats>> loadPlayerStats(boolean forceReload) {
        int count;
        synchronized (sessions) {
            // Every call counts as one more session, and forceReload is ignored; Play Games counts
            // sessions itself.
            count = sessions.merge(String.valueOf(account.getId()), 1, Integer::sum);
        }
        return Tasks.forResult(new AnnotatedData<>(new PlayerStats(count)));
    }
}
