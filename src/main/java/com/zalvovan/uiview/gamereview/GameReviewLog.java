/*
 * Sends the game review's platform logs through LogImpl. Three events go under the PROMOTION type,
 * each carrying the configured game code. A kit version report goes under SDK_VERSION.
 */
package com.zalvovan.uiview.gamereview;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Platform logs of the game review: the ask view shown, the button clicked in it (1 market,
 * 2 opinion, 3 later), the failed reward and a new kit version.
 */
public class GameReviewLog {
    public static final int PROMOTION = 102;
    public static final int SDK_VERSION = 6;

    public static void showReviewView() {
        Map<String, Object> logDesc = new HashMap<>();
        logDesc.put("GameCode", Configuration.getGameCode());
        LogImpl.getInstance().sendPlatformLog(PROMOTION, 20, logDesc);
    }

    /**
     * The button value is logged as given; nothing here checks it against the listed codes.
     */
    public static void clickReviewButton(int button) {
        Map<String, Object> logDesc = new HashMap<>();
        logDesc.put("GameCode", Configuration.getGameCode());
        logDesc.put("Button", button);
        LogImpl.getInstance().sendPlatformLog(PROMOTION, 21, logDesc);
    }

    public static void rewardFail() {
        Map<String, Object> logDesc = new HashMap<>();
        logDesc.put("GameCode", Configuration.getGameCode());
        LogImpl.getInstance().sendPlatformLog(PROMOTION, 22, logDesc);
    }

    /**
     * Unlike the promotion events, the game code is passed in here, and this log's keys are
     * lower-case.
     */
    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> logDesc = new HashMap<>();
        logDesc.put("kitName", kitName);
        logDesc.put("version", version);
        logDesc.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, logDesc);
    }
}
