/*
 * Sends promotion popup events through LogImpl's platform log, each as a map of named fields under
 * a category and an event code. The show, close and click overloads share the popup identifiers.
 * The close logs also report RemainTime, measured from the static popupTime that only the
 * no-argument showPopupView sets, so that call must come before the close. impression gathers
 * device and advertising identifiers for an attribution log, and sendNewVersion reports a kit
 * version.
 */
package com.zalvovan.uiview.v2.promotion;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;
import com.zalvovan.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class PromotionLog {

    /**
     * Log categories passed as the first argument to sendPlatformLog.
     */
    public final static int SDK_VERSION = 6;
    public final static int PROMOTION = 102;
    public final static int ATTRIBUTION = 104;

    /**
     * Millisecond timestamp of the last no-argument showPopupView call, shared by both
     * closePopupView overloads.
     */
    private static long popupTime = 0;

    /**
     * Only records the start time and sends nothing.
     */
    public static void showPopupView() {
        popupTime = System.currentTimeMillis();
    }

    /**
     * Sends the show event (code 32). It does not set popupTime, so the no-argument overload must
     * also be called for RemainTime to be measured.
     */
    public static void showPopupView( int Location, int PopupKey, int CrossSegmentId, long historyId, long segmentId,
                                      int todayOption,
                                      int view_order,
                                      int contents_type   ,
                                      String trackingId
    ) {

        Map<String, Object> logDesc = new HashMap<>();

        logDesc.put("GameCode", Configuration.getGameCode());
        logDesc.put("Location",  Location);
        logDesc.put("PopupKey", PopupKey);
        logDesc.put("CrossSegmentId", CrossSegmentId);
        logDesc.put("HistoryId", historyId);
        logDesc.put("SegmentId", segmentId);
        logDesc.put("today_option", todayOption);
        logDesc.put("view_order", view_order);
        logDesc.put("contents_type", contents_type);
        logDesc.put("trackingId", trackingId);

        LogImpl.getInstance().sendPlatformLog(PROMOTION, 32, logDesc);
    }

    /**
     * Sends the close event with the same code 15 as the first-view close, adding the v2 view
     * fields and close_type.
     */
    @SuppressLint("SimpleDateFormat")
    public static void closePopupView(int Location, int PopupKey, int CrossSegmentId, long historyId, long segmentId,
                                         int todayOption,
                                         int view_order,
                                         int contents_type   ,
                                         int close_type,
                                         String trackingId
    ) {

        long currentTime = System.currentTimeMillis();
        // The elapsed time is in milliseconds. If showPopupView() was never
        // called, popupTime is 0 and this equals the current epoch time.
        long elapsedMillis = currentTime - popupTime;

        Map<String, Object> logDesc = new HashMap<>();

        logDesc.put("GameCode", Configuration.getGameCode());
        logDesc.put("RemainTime", elapsedMillis);
        logDesc.put("Location", Location);
        logDesc.put("PopupKey", PopupKey);
        logDesc.put("CrossSegmentId", CrossSegmentId);
        logDesc.put("HistoryId", historyId);
        logDesc.put("SegmentId", segmentId);
        logDesc.put("today_option", todayOption);
        logDesc.put("view_order", view_order);
        logDesc.put("contents_type", contents_type);
        logDesc.put("close_type", close_type);
        logDesc.put("trackingId", trackingId);

        LogImpl.getInstance().sendPlatformLog(PROMOTION, 15, logDesc);
    }

    /**
     * The close log of the first promotion view (uiview/Promotion), without the v2 view fields.
     */
    public static void closePopupView(int Location, int PopupKey, int CrossSegmentId, long historyId, long segmentId) {
        Map<String, Object> logDesc = new HashMap<>();

        logDesc.put("GameCode", Configuration.getGameCode());
        // Uses the same timing rule as the v2 close, counting from popupTime.
        logDesc.put("RemainTime", System.currentTimeMillis() - popupTime);
        logDesc.put("Location", Location);
        logDesc.put("PopupKey", PopupKey);
        logDesc.put("CrossSegmentId", CrossSegmentId);
        logDesc.put("HistoryId", historyId);
        logDesc.put("SegmentId", segmentId);

        LogImpl.getInstance().sendPlatformLog(PROMOTION, 15, logDesc);
    }

    /**
     * The click log of the first promotion view (uiview/Promotion), without the v2 view fields.
     */
    public static void clickPopupView(int Location, int PopupKey, int CrossSegmentId, long historyId, long segmentId) {
        Map<String, Object> logDesc = new HashMap<>();

        logDesc.put("GameCode", Configuration.getGameCode());
        logDesc.put("Location", Location);
        logDesc.put("PopupKey", PopupKey);
        logDesc.put("CrossSegmentId", CrossSegmentId);
        logDesc.put("HistoryId", historyId);
        logDesc.put("SegmentId", segmentId);

        LogImpl.getInstance().sendPlatformLog(PROMOTION, 16, logDesc);
    }

    /**
     * v2 click event under the same code 16, adding click_type and productCode to the first-view
     * fields.
     */
    public static void clickPopupView(int Location, int PopupKey, int CrossSegmentId, long historyId, long segmentId,
                                      int todayOption,
                                      int view_order,
                                      int contents_type,
                                      int click_type,
                                      String productCode,
                                      String trackingId
    ) {
        Map<String, Object> logDesc = new HashMap<>();

        logDesc.put("GameCode", Configuration.getGameCode());
        logDesc.put("Location", Location);
        logDesc.put("PopupKey", PopupKey);
        logDesc.put("CrossSegmentId", CrossSegmentId);
        logDesc.put("HistoryId", historyId);
        logDesc.put("SegmentId", segmentId);
        logDesc.put("today_option", todayOption);
        logDesc.put("view_order", view_order);
        logDesc.put("contents_type", contents_type);
        logDesc.put("click_type", click_type);
        logDesc.put("productCode", productCode);
        logDesc.put("trackingId", trackingId);

        LogImpl.getInstance().sendPlatformLog(PROMOTION, 16, logDesc);
    }


    /**
     * The log is built and sent inside the advertising-id callback, so it goes out only after
     * Utils reports back. The synchronized lock covers only this call, not the later callback.
     */
    public synchronized static void impression( final Context context,  final int adKey, final String targetGameCode, final String playerID) {

        Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String advertisingId) {
                // The advertisingId argument is not read here, because makeAttributionLog fetches
                // the id itself through Utils.
                Map<String, Object> logDesc = makeAttributionLog(context, adKey, targetGameCode, playerID);
                LogImpl.getInstance().sendPlatformLog(ATTRIBUTION, 1, logDesc);
            }
        });
    }


    /**
     * Reported under the SDK_VERSION category with event code 1.
     */
    public static void sendNewVersion(String kitName, String lastVersion, String gameCode) {
        Map<String, Object> logDesc = new HashMap<>();

        logDesc.put("kitName", kitName);
        logDesc.put("version", lastVersion);
        logDesc.put("gameCode", gameCode);

        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, logDesc);
    }

    private static Map<String, Object> makeAttributionLog(Context context, int adKey, String targetGameCode, String playerID) {
        Map<String, Object> logDesc = new HashMap<>();
        logDesc.put("GameCode"    , Configuration.getGameCode());
        // A zero adKey leaves ADKey out of the map entirely instead of sending 0.
        if(adKey != 0)  logDesc.put("ADKey", adKey);
        logDesc.put("TargetGameCode", targetGameCode);
        logDesc.put("UserID", playerID);
        String ANDROID_ID = Utils.getAndroidID(context);
        logDesc.put("DeviceKey", ANDROID_ID);
        // Called with a null callback, so only the returned value is used.
        String ADID = Utils.getAdvertisingId(context, null);
        logDesc.put("PlatformADID", ADID);
        return logDesc;
    }
}
