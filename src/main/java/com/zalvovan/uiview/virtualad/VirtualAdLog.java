/*
 * Turns ad events into platform log entries. Each ad method copies the fields of a
 * VirtualAdLogData and the configured game code into a new map, then sends it through LogImpl
 * under event type VIRTUAL_AD with a subtype that tells the events apart. sendNewVersion uses the
 * SDK_VERSION type instead and takes its game code as an argument.
 */
package com.zalvovan.uiview.virtualad;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class VirtualAdLog {
    public final static int VIRTUAL_AD = 801;
    public final static int SDK_VERSION = 6;

    /**
     * Subtype 1, and the only ad event that reports step and timeOnPrevStep. The data object must
     * be non-null, since its getters are called directly.
     */
    public static void impressVirtualAD(VirtualAdLogData virtualAdLogData){
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("gameCode", Configuration.getGameCode());
        data.put("campaignId", virtualAdLogData.getCampaignId());
        data.put("popupId", virtualAdLogData.getPopupId());
        data.put("patternCode", virtualAdLogData.getPatternCode());
        data.put("trackingId", virtualAdLogData.getTrackingId());
        data.put("personId", virtualAdLogData.getPersonId());
        data.put("step", virtualAdLogData.getStep());
        data.put("timeOnPrevStep", virtualAdLogData.getTimeOnPrevStep());
        LogImpl.getInstance().sendPlatformLog(VIRTUAL_AD, 1, data);
    }

    /**
     * Subtype 2; it carries the caller's time on the current step in place of the step fields.
     */
    public static void clickVirtualAD(VirtualAdLogData virtualAdLogData, long timeOnCurrStep){
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("gameCode", Configuration.getGameCode());
        data.put("campaignId", virtualAdLogData.getCampaignId());
        data.put("popupId", virtualAdLogData.getPopupId());
        data.put("patternCode", virtualAdLogData.getPatternCode());
        data.put("trackingId", virtualAdLogData.getTrackingId());
        data.put("personId", virtualAdLogData.getPersonId());
        data.put("timeOnCurrStep", timeOnCurrStep);
        LogImpl.getInstance().sendPlatformLog(VIRTUAL_AD, 2, data);
    }

    /**
     * Subtype 3, with the same fields as the click event.
     */
    public static void explicitCloseVirtualAD(VirtualAdLogData virtualAdLogData, long timeOnCurrStep){
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("gameCode", Configuration.getGameCode());
        data.put("campaignId", virtualAdLogData.getCampaignId());
        data.put("popupId", virtualAdLogData.getPopupId());
        data.put("patternCode", virtualAdLogData.getPatternCode());
        data.put("trackingId", virtualAdLogData.getTrackingId());
        data.put("personId", virtualAdLogData.getPersonId());
        data.put("timeOnCurrStep", timeOnCurrStep);
        LogImpl.getInstance().sendPlatformLog(VIRTUAL_AD, 3, data);
    }

    /**
     * Subtype 4; like the explicit close, but it also carries the caller's cause string.
     */
    public static void implicitCloseVirtualAD(VirtualAdLogData virtualAdLogData, long timeOnCurrStep, String cause){
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("gameCode", Configuration.getGameCode());
        data.put("campaignId", virtualAdLogData.getCampaignId());
        data.put("popupId", virtualAdLogData.getPopupId());
        data.put("patternCode", virtualAdLogData.getPatternCode());
        data.put("trackingId", virtualAdLogData.getTrackingId());
        data.put("personId", virtualAdLogData.getPersonId());
        data.put("timeOnCurrStep", timeOnCurrStep);
        data.put("cause", cause);
        LogImpl.getInstance().sendPlatformLog(VIRTUAL_AD, 4, data);
    }

    /**
     * Subtype 1 of SDK_VERSION. Unlike the ad events it reads no Configuration value, so the game
     * code comes only from the argument.
     */
    public static void sendNewVersion(String kitName, String version, String gameCode){
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("kitName", kitName);
        data.put("version", version);
        data.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, data);
    }
}
