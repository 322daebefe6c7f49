/*
 * Reports a kit's name, version and game code to the shared LogImpl instance as one platform log,
 * tagged with SDK_VERSION.
 */
package com.zalvovan.notification;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * sendNewVersion
 */
public class NotificationLog {

    public static final int SDK_VERSION = 6;

    public static void sendNewVersion(String kitName, String version, String gameCode) {

        // Keys are fixed strings; a null argument still becomes an entry with a null value.
        Map<String, Object> logDesc = new HashMap<String, Object>();
        logDesc.put("kitName", kitName);
        logDesc.put("version", version);
        logDesc.put("gameCode", gameCode);

        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, logDesc);
    }
}
