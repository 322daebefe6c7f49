/*
 * Same shape as the cafe kit's log: each call fills a new map with kitName, version and gameCode
 * and passes it to LogImpl's sendPlatformLog with SDK_VERSION and 1.
 */
package com.zalvovan.uiview.common;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Platform logs of the common web view: a new kit version.
 */
public class CommonWebViewLog {
    public static final int SDK_VERSION = 6;

    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> logDesc = new HashMap<>();
        logDesc.put("kitName", kitName);
        logDesc.put("version", version);
        logDesc.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, logDesc);
    }
}
