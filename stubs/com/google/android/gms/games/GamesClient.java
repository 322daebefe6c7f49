// Stand-in for Google Play Games Services (com.google.android.gms:play-services-games), which Maven
// Central does not serve: only the members the code calls.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesClient {
    private View viewForPopups;

    GamesClient() {
    }

    /** The view over which the games popups would show. */
    public Task<Void> setViewForPopups(View view) {
        // Only stored; no popup ever shows here, unlike Play Games.
        viewForPopups = view;
        return Tasks.forResult(null);
    }
}
