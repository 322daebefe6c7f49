/*
 * Puts the kit name, version and game code into a map and passes it to the core log sender with
 * SDK_VERSION and the constant 1.
 */
package com.zalvovan.everynetmarble;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class EveryZalvovanLog {
  public static final int SDK_VERSION = 6;

  public static void sendNewVersion(String name, String version, String gameCode) {
    Map<String, Object> logDesc = new HashMap<String, Object>();
    logDesc.put("kitName", name);
    logDesc.put("version", version);
    logDesc.put("gameCode", gameCode);

    LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, logDesc);
  }
}
