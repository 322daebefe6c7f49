/*
 * Sends a platform log recording a kit name, version and game code, tagged with the fixed
 * SDK_VERSION of 6.
 */
package com.zalvovan.uiview.gameguide;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class GameGuideLog {

    public static final int SDK_VERSION = 6;

    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> obj = new HashMap<>();
        obj.put("kitName", kitName);
        obj.put("version", version);
        obj.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, obj);
    }
}
