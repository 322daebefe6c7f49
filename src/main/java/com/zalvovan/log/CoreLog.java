/*
 * Supplies the core logger's default context. The constructor hands Logger a LogContext built from
 * "Core" and a fixed string. makeDefaultContext gathers session, configuration and device values
 * into a fresh map on each call, so the values reflect the state at that moment.
 */
package com.zalvovan.log;

import com.zalvovan.Configuration;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.logger.LogConst;
import com.zalvovan.logger.LogContext;
import com.zalvovan.logger.Logger;
import com.zalvovan.util.Utils;

import java.util.HashMap;

public class CoreLog extends Logger {
    /**
     * Lookup is an exact, case-sensitive key match on Configuration.getMarket(); for example
     * "onestore" yields "TST", while "OneStore" or an unlisted market finds nothing.
     */
    public static HashMap<String, String> marketMap = new HashMap<String, String>() {{
        put("googleplay", "GGL");
        put("kakaomarket", "KKM");
        put("kakaoshop", "KKS");
        put("onestore", "TST");
        put("alipay", "ALP");
        put("weixin", "LTC");
        put("qq", "QQ");
        put("baidu", "BID");
        put("huawei", "LHW");
        put("lenovo", "LLV");
    }};

    public CoreLog() {
        super(new LogContext("Core", "4.8.1.3"));
    }

    @Override
    public HashMap<String, Object> makeDefaultContext() {
        // Zone names are compared ignoring case: "dev" or "DEV" becomes "cp-dev", "real" becomes
        // "prod", and any other value, null included, passes through unchanged.
        String zone = Configuration.getZone();
        if ("dev".equalsIgnoreCase(zone)) {
            zone = "cp-dev";
        } else if ("real".equalsIgnoreCase(zone)) {
            zone = "prod";
        }

        // Stays null unless the market is non-empty and listed in marketMap, so the market entry
        // of the context can be null.
        String marketCode = null;
        String market = Configuration.getMarket();
        if (market != null && market.length() > 0 && marketMap.containsKey(market)) {
            marketCode = marketMap.get(market);
        }

        // Final copies are needed because the anonymous map subclass below captures them, and zone
        // is reassigned above.
        final String finalZone = zone;
        final String finalMarketCode = marketCode;
        return new HashMap<String, Object>() {{
            put(LogConst.contextKey("playerId"), SessionImpl.getInstance().getPlayerID());
            put(LogConst.contextKey("worldId"), SessionImpl.getInstance().getWorld());
            put(LogConst.contextKey("region"), SessionImpl.getInstance().getRegion());
            put(LogConst.contextKey("zone"), finalZone);
            put(LogConst.contextKey("market"), finalMarketCode);
            put(LogConst.contextKey("language"), ConfigurationImpl.getInstance().getLanguage());
            put(LogConst.contextKey("joinedCountryCode"), SessionImpl.getInstance().getJoinedCountryCode());
            put(LogConst.contextKey("countryCode"), SessionImpl.getInstance().getCountryCode());
            put(LogConst.contextKey("gameCode"), ConfigurationImpl.getInstance().getGameCode());
            put(LogConst.contextKey("udid"), Utils.getAndroidID(ActivityManager.getInstance().getApplicationContext()));
        }};
    }
}
