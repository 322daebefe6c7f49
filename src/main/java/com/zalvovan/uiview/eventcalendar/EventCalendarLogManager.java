/*
 * Sends event calendar records through LogImpl from a lazily created singleton, each record built
 * as a field map. sendEventCalendarImpressLog creates the transaction id tid that the
 * detail-close, link-click and reward-click logs then carry, so it must be called first; before
 * that they send a null id. Detail-close logs also convert the impression time from the server's
 * UTC format into local time. sendNewVersion is static and uses no shared state.
 */
package com.zalvovan.uiview.eventcalendar;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;
import com.zalvovan.uiview.eventcalendar.event.Event;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class EventCalendarLogManager {
    public static final int SDK_VERSION = 6;

    /**
     * UTC timestamp with milliseconds and a literal trailing Z, as in "2016-01-10T00:00:00.000Z".
     */
    private static String COLUMBUS_DATE_FORMAT_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";


    /**
     * Holder idiom: the instance is created when getInstance first loads the holder class, and JVM
     * class initialisation makes that creation thread-safe.
     */
    public static EventCalendarLogManager getInstance() {
        return EventCalendarLogManagerHolder.instance;
    }

    private static class EventCalendarLogManagerHolder {
        static final EventCalendarLogManager instance = new EventCalendarLogManager();
    }

    /**
     * Parses the input as UTC, then formats it in the device's default time zone with a colon
     * before the milliseconds. For example, "2016-01-10T00:00:00.000Z" on a UTC+9 device becomes
     * "2016-01-10 09:00:00:000". Unparseable input is returned unchanged.
     */
    private String convertToZalvovanDateTime(String columbusDateTime, String columbusDateFormatString) {

        String result;

        SimpleDateFormat sdf = new SimpleDateFormat(columbusDateFormatString);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date impressDate = sdf.parse(columbusDateTime);
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            result = formatter.format(impressDate);
        } catch (ParseException e) {
            e.printStackTrace();
            result = columbusDateTime;
        }

        return result;
    }




    String tid;

    public void sendEventCalendarImpressLog() {
        // A UUID with its dashes removed and upper-cased gives 32 hex characters; this replaces
        // any previous tid.
        tid = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);

        String gameCode = Configuration.getGameCode();

        Map<String, Object> logDesc = new HashMap<String, Object>();
        logDesc.put("GameCode", gameCode);
        logDesc.put("TransactionId", tid);

        LogImpl.getInstance().sendPlatformLog(5, 1, logDesc);
    }

    public void sendEventDetailCloseLog(Event event, boolean isCloseButtonClick, String impressTime, long impressMillis) {
        String gameCode = Configuration.getGameCode();
        String localeCd = event.getLocale();
        String impressDateTime = convertToZalvovanDateTime(impressTime, COLUMBUS_DATE_FORMAT_MILLIS);
        String eventId = event.getEventId();
        // The enum name is lower-cased, so QUEST is sent as "quest".
        String eventType = event.getType().name().toLowerCase(Locale.ENGLISH);

        Map<String, Object> logDesc = new HashMap<String, Object>();
        logDesc.put("GameCode", gameCode);
        logDesc.put("TransactionId", tid);
        logDesc.put("LocaleCd", localeCd);
        logDesc.put("ImpressTime", impressDateTime);
        logDesc.put("ImpressedMilliseconds", impressMillis);
        logDesc.put("EventId", eventId);
        logDesc.put("EventType", eventType);
        logDesc.put("Clicked", (isCloseButtonClick) ? "y" : "n");

        LogImpl.getInstance().sendPlatformLog(5, 2, logDesc);
    }

    public void sendEventClickLinkLog(Event event) {
        String gameCode = Configuration.getGameCode();
        String localeCd = event.getLocale();
        String eventId = event.getEventId();
        String linkUrl = event.getButtonTargetLink();

        // No record is sent when the event has no target link, whether null or empty.
        if(null == linkUrl || linkUrl.length() == 0) {
            return;
        }

        Map<String, Object> logDesc = new HashMap<String, Object>();
        logDesc.put("GameCode", gameCode);
        logDesc.put("TransactionId", tid);
        logDesc.put("LocaleCd", localeCd);
        logDesc.put("EventId", eventId);
        logDesc.put("LinkUrl", linkUrl);

        LogImpl.getInstance().sendPlatformLog(5, 3, logDesc);
    }

    public void sendEventClickRewardLog(Event event, List<String> rewardCodeList) {
        String gameCode = Configuration.getGameCode();
        String localeCd = event.getLocale();
        String eventId = event.getEventId();

        // Joins the codes with commas, so ["a","b"] becomes "a,b" and an empty list becomes "".
        StringBuilder rewardCodeListStringBuilder = new StringBuilder();
        for(String code : rewardCodeList) {
            if(rewardCodeListStringBuilder.length() != 0) {
                rewardCodeListStringBuilder.append(",");
            }
            rewardCodeListStringBuilder.append(code);
        }

        Map<String, Object> logDesc = new HashMap<String, Object>();
        logDesc.put("GameCode", gameCode);
        logDesc.put("TransactionId", tid);
        logDesc.put("LocaleCd", localeCd);
        logDesc.put("EventId", eventId);
        logDesc.put("RewardCodeList", rewardCodeListStringBuilder.toString());

        LogImpl.getInstance().sendPlatformLog(5, 4, logDesc);
    }

    /**
     * Unlike the other records, the keys here are lower camel case and no transaction id is
     * attached.
     */
    public static void sendNewVersion(String kitName, String curVersion, String gameCode) {
        Map<String, Object> logDesc = new HashMap<String, Object>();
        logDesc.put("kitName", kitName);
        logDesc.put("version", curVersion);
        logDesc.put("gameCode", gameCode);

        LogImpl.getInstance().sendPlatformLog(6, 1, logDesc);
    }

}
