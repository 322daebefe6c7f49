// Stand-in for Google Play Games Services (com.google.android.gms:play-services-games), which Maven
// Central does not serve: only the members the code calls.
package com.google.android.gms.games.stats;

public class PlayerStats {
    private final int numberOfSessions;

    public PlayerStats(int numberOfSessions) {
        this.numberOfSessions = numberOfSessions;
    }

    public int getDaysSinceLastPlayed() {
        // Always 0 here, as is the churn probability; Play Games measures both.
        return 0;
    }

    public int getNumberOfSessions() {
        return numberOfSessions;
    }

    public float getChurnProbability() {
        return 0f;
    }
}
