/*
 * Turns a Play Games PlayerStats into a map of channel code, game code and three stats, and sends
 * it through the platform logger under the community log id with detail PLAYER_STATS.
 */
package com.zalvovan.googleplus;

import com.google.android.gms.games.stats.PlayerStats;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;
import com.zalvovan.log.ZalvovanLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The Play Games player stats loaded after a Google sign-in, sent as a community log of the
 * GooglePlus channel.
 */
public class GooglePlusLog {

    public static final int PLAYER_STATS = 10;

    public static void playerStats(PlayerStats stats) {
        Map<String, Object> log = new HashMap<String, Object>();
        log.put("ChannelCode", "5");
        log.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
        // stats must not be null, since its getters are called directly and each value is stored
        // as returned.
        log.put("DaysSinceLastPlayed", stats.getDaysSinceLastPlayed());
        log.put("NumberOfSessions", stats.getNumberOfSessions());
        log.put("ChurnProbability", stats.getChurnProbability());

        LogImpl.getInstance().sendPlatformLog(ZalvovanLog.COMMUNITY, PLAYER_STATS, log);
    }
}
