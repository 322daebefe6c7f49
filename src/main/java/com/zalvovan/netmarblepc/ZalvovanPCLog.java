/*
 * Builds a three-entry map of kit name, version and game code and hands it to the shared LogImpl
 * instance as a platform log tagged with SDK_VERSION.
 */
package com.zalvovan.netmarblepc;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class ZalvovanPCLog {

    public static final int SDK_VERSION = 6;

    public static void sendNewVersion(String kitName, String version, String gameCode) {

        // HashMap accepts null values, so a null argument is sent as a null entry, not dropped.
        Map<String, Object> logDesc = new HashMap<String, Object>();
        logDesc.put("kitName", kitName);
        logDesc.put("version", version);
        logDesc.put("gameCode", gameCode);

        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, logDesc);
    }
}
