/*
 * Thin static wrappers that pass a log id, a detail id and a value map to the platform logger;
 * sendNewVersion builds its map from kit name, version and game code.
 */
package com.zalvovan.forum.view.common;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Platform logs of the forum web view: the logs its page asks for, its close log and a new kit
 * version.
 */
public class ForumWebViewLog {
    /**
     * The log id that sendNewVersion sends under.
     */
    public static final int SDK_VERSION = 6;

    public static void sendLog(int logId, int logDetailId, Map<String, Object> logDesc) {
        LogImpl.getInstance().sendPlatformLog(logId, logDetailId, logDesc);
    }

    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> logDesc = new HashMap<>();
        logDesc.put("kitName", kitName);
        logDesc.put("version", version);
        logDesc.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, logDesc);
    }
}
