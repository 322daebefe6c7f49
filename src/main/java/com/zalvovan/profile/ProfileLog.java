/*
 * Sends a platform log that records a kit's name, version and game code, passing the fixed
 * SDK_VERSION and event value 1 to LogImpl.
 */
package com.zalvovan.profile;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class ProfileLog {
    public static final int SDK_VERSION = 6;

    public static void sendNewVersion(final String kitName, final String version, final String gameCode) {
        Map<String, Object> logDesc = new HashMap<>();
        logDesc.put("kitName", kitName);
        logDesc.put("version", version);
        logDesc.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, logDesc);
    }
}
