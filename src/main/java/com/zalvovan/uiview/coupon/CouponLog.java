/*
 * Builds small key-value maps and sends them through LogImpl.sendPlatformLog. showCoupon tags the
 * map with the configured game code and the class constants; sendNewVersion sends the kit name,
 * version and game code under literal codes.
 */
package com.zalvovan.uiview.coupon;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class CouponLog {

    public static final int PROMOTION = 102;
    public static final int SDK_VERSION = 6;

    public static void showCoupon() {
        Map<String, Object> logDesc = new HashMap<>();
        // The key is capitalised here but lower-case in sendNewVersion.
        logDesc.put("GameCode", Configuration.getGameCode());
        LogImpl.getInstance().sendPlatformLog(PROMOTION, SDK_VERSION, logDesc);
    }

    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> logDesc = new HashMap<>();
        logDesc.put("kitName", kitName);
        logDesc.put("version", version);
        logDesc.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(6, 1, logDesc);
    }

}
