/*
 * Sends platform logs through LogImpl, each tagged with a game code.
 */
package com.zalvovan.uiview.tos;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class TosLog {

    public static final int SDK_VERSION = 6;

    /**
     * Puts GameCode from Configuration into the caller's own map, replacing any existing entry,
     * before sending.
     */
    public static void send(int KitType, int LogId, Map<String, Object> data) {
        data.put("GameCode",  Configuration.getGameCode());
        LogImpl.getInstance().sendPlatformLog(KitType, LogId, data);
    }

    /**
     * Uses SDK_VERSION as the kit type and 1 as the log id; gameCode comes from the argument under
     * a lower-case key.
     */
    public static void sendNewVersion(String packageName, String version, String gameCode) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("kitName", packageName);
        data.put("version", version);
        data.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, data);
    }
}
