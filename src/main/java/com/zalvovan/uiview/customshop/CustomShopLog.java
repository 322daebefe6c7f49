/*
 * Builds a map of event fields and hands it to LogImpl as a platform log. Every map carries the
 * game code from configuration. The kit version goes out under its own ID, while the shop events
 * share one log ID and differ only by the second argument, from 1 for a shop impression to 4 for a
 * close.
 */
package com.zalvovan.uiview.customshop;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class CustomShopLog {
    /**
     * Shared by the four shop events; the dialog tells them apart with the sub IDs 1 to 4 set in
     * each method.
     */
    private static final int CUSTOMSHOP_LOG_ID = 802;

    /**
     * Reports which kit version is in use; unlike the shop events, it has no tracking or person
     * fields.
     */
    public static void kitVersion(String kitVersion) {
        Map<String, Object> descMap = new HashMap<>();
        descMap.put("kitName", "CustomShop");
        descMap.put("version", kitVersion);
        descMap.put("gameCode", ConfigurationImpl.getInstance().getGameCode());

        final int platformLogId = 6;
        LogImpl.getInstance().sendPlatformLog(platformLogId, 1, descMap);
    }

    public static void impressShop(String trackingId, String personId, JSONArray products) {
        Map<String, Object> descMap = new HashMap<>();
        descMap.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        descMap.put("trackingId", trackingId);
        descMap.put("personId", personId);
        // The JSON array is stored as is and may be null when the page sent no valid products.
        descMap.put("products", products);

        final int subLVID = 1;
        LogImpl.getInstance().sendPlatformLog(CUSTOMSHOP_LOG_ID, subLVID, descMap);
    }

    public static void impressItem(String trackingId, String personId, String productCode, String patternCode, String campaignId) {
        Map<String, Object> descMap = new HashMap<>();
        descMap.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        descMap.put("trackingId", trackingId);
        descMap.put("personId", personId);
        descMap.put("productCode", productCode);
        descMap.put("patternCode", patternCode);
        descMap.put("campaignId", campaignId);

        final int subLVID = 2;
        LogImpl.getInstance().sendPlatformLog(CUSTOMSHOP_LOG_ID, subLVID, descMap);
    }

    public static void clickItem(String trackingId, String personId, String productCode, String patternCode, String campaignId) {
        Map<String, Object> descMap = new HashMap<>();
        descMap.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        descMap.put("trackingId", trackingId);
        descMap.put("personId", personId);
        descMap.put("productCode", productCode);
        descMap.put("patternCode", patternCode);
        descMap.put("campaignId", campaignId);

        final int subLVID = 3;
        LogImpl.getInstance().sendPlatformLog(CUSTOMSHOP_LOG_ID, subLVID, descMap);
    }

    /**
     * remainTime holds the milliseconds computed by the dialog's closeShop, which is zero when no
     * shop impression came before the close.
     */
    public static void closeShop(String trackingId, String personId, long remainTime) {
        Map<String, Object> descMap = new HashMap<>();
        descMap.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        descMap.put("trackingId", trackingId);
        descMap.put("personId", personId);
        descMap.put("remainTime", remainTime);

        final int subLVID = 4;
        LogImpl.getInstance().sendPlatformLog(CUSTOMSHOP_LOG_ID, subLVID, descMap);
    }
}
