/*
 * Sends a platform log event through LogImpl that records a plug-in kit's name, version and game
 * code, as TwitterImpl does after its stored version changes.
 */
package com.zalvovan.twitter;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class TwitterLog {
    public static final int SDK_VERSION = 6;

    public static void sendNewVersion(String kitName, String version, String gamecode) {
        Map<String, Object> logDesc = new HashMap<>();
        logDesc.put("kitName", kitName);
        logDesc.put("version", version);
        logDesc.put("gameCode", gamecode);

        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, logDesc);
    }
}
