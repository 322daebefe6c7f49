// Stand-in for Google Play Games Services (com.google.android.gms:play-services-games), which Maven
// Central does not serve: only the members the code calls. The player of a Google account: its Games player ID
// is derived from the account's ID, its name is the account's display name.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Player {
    private final String playerId;
    private final String displayName;

    Player(GoogleSignInAccount account) {
        playerId = "g" + account.getId();
        displayName = account.getDisplayName();
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The account has no Games icon here. */
    public String getIconImageUrl() {
        return null;
    }
}
