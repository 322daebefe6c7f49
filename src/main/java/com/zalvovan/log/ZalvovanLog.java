/*
 * Builds platform log records for account, game start, push, app status, SDK version, community,
 * latency, channel and deep-link events. Each method fills a new key-value map, or takes the
 * caller's, and hands it to LogImpl. The call carries a log type constant from this class plus a
 * detail number that picks the event within that type. receivedPushExecute alone goes through
 * savePlatformLog with a Context instead of sendPlatformLog. No state is kept between calls.
 */
package com.zalvovan.log;

import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class ZalvovanLog {
    public static final String TAG = "ZalvovanLog";
    // Log Types
    public static final int ACCOUNT = 1;

    public static final int GAME_START = 3;

    public static final int APP_STATUS = 4;

    public static final int SDK_VERSION = 6;

    public static final int COMMUNITY = 101;

    public static final int Latency = 201;

    public static final int PUSH = 103;

    public static final int FACEBOOK_DEEP_LINK = 7777;


    // ACCOUNT
    static public void signIn(Context context) {
        // Sign-in is recorded as ACCOUNT detail 2, with ChannelCode fixed to the integer 100.
        Map<String, Object> log = new HashMap<>();
        log.put("ChannelCode", 100);
        log.put("GameCode", ConfigurationImpl.getInstance().getGameCode());

        LogImpl.getInstance().sendPlatformLog(ACCOUNT, 2, log);
    }

    // GAME_START
    static public void gameStart() {
        // Game start is GAME_START detail 1, with the same fixed ChannelCode 100.
        Map<String, Object> log = new HashMap<>();
        log.put("GameCode", Configuration.getGameCode());
        log.put("ChannelCode", 100);

        LogImpl.getInstance().sendPlatformLog(GAME_START, 1, log);
    }

    // PUSH_CHECK
    static public void updatePush() {
        // Within PUSH, detail 1 marks a push update, 2 a send, 3 a receipt and 4 an executed
        // received push.
        Map<String, Object> log = new HashMap<>();
        log.put("GameCode", Configuration.getGameCode());

        LogImpl.getInstance().sendPlatformLog(PUSH, 1, log);
    }

    // PUSH_SEND
    static public void sendPush(String receiverId) {
        Map<String, Object> log = new HashMap<>();
        log.put("GameCode", Configuration.getGameCode());
        log.put("ReceiverId", receiverId);

        LogImpl.getInstance().sendPlatformLog(PUSH, 2, log);
    }

    // PUSH_RECEIVE
    static public void receivePush(String senderId, final int pushType) {
        // Fills the three segment fields with -1 when the push names no segment, so the receipt
        // still carries every key.
        receivePush(senderId, pushType, -1, -1L, -1L);
    }

    /**
     * A received push that names the segment it was sent to: cross segment, history and segment
     * ID.
     */
    static public void receivePush(String senderId, final int pushType, int crossSegmentId, long historyId, long segmentId) {
        Map<String, Object> log = new HashMap<>();
        log.put("GameCode", Configuration.getGameCode());
        // Digits-only sender IDs are stored as Long and any other value as given: "12345" becomes
        // 12345L, while "abc", "" or null are kept unchanged. A digit string beyond the long
        // range, such as twenty digits, makes Long.valueOf throw NumberFormatException.
        if (TextUtils.isEmpty(senderId) == false && TextUtils.isDigitsOnly(senderId)) {
            log.put("SenderId", Long.valueOf(senderId));
        } else {
            log.put("SenderId", senderId);
        }
        log.put("PushType", pushType);
        log.put("CrossSegmentId", crossSegmentId);
        log.put("HistoryId", historyId);
        log.put("SegmentId", segmentId);

        LogImpl.getInstance().sendPlatformLog(PUSH, 3, log);
    }

    // PUSH_RECEIVED_EXECUTE
    static public void receivedPushExecute(Context context, String gameCode, String senderId) {
        Map<String, Object> log = new HashMap<>();
        log.put("GameCode", gameCode);
        if (TextUtils.isEmpty(senderId) == false && TextUtils.isDigitsOnly(senderId)) {
            log.put("SenderId", Long.valueOf(senderId));
        } else {
            log.put("SenderId", senderId);
        }
        // The segment fields are always -1 here, stored as Integer values rather than the Long
        // values that the five-argument receivePush stores.
        log.put("CrossSegmentId", -1);
        log.put("HistoryId", -1);
        log.put("SegmentId", -1);

        // Uses savePlatformLog with the caller's context rather than sendPlatformLog, and takes
        // the game code from the argument instead of from Configuration.
        LogImpl.getInstance().savePlatformLog(context, PUSH, 4, log);
    }

    // APP_STATUS
    static public void foreGround() {
        // Foreground is APP_STATUS detail 2, and background is detail 1.
        Map<String, Object> log = new HashMap<>();
        log.put("GameCode", Configuration.getGameCode());

        LogImpl.getInstance().sendPlatformLog(APP_STATUS, 2, log);
    }

    static public void backGround() {
        Map<String, Object> log = new HashMap<>();
        log.put("GameCode", Configuration.getGameCode());

        LogImpl.getInstance().sendPlatformLog(APP_STATUS, 1, log);
    }

    // SDK VERSION
    public static void sendNewVersion(String name, String version, String code) {
        // Keys here start in lower case, unlike the other records, and the game code comes from
        // the caller.
        Map<String, Object> log = new HashMap<>();
        log.put("kitName", name);
        log.put("version", version);
        log.put("gameCode", code);

        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, log);
    }

    // COMMUNITY
    public static void postStory(String channelCode) {
        // COMMUNITY details used in this class are 1 for the buddy list, 3 for a story post, 6 for
        // the invite list, 7 for the own profile, 8 for the inviter list and 9 for inviter
        // deletion.
        Map<String, Object> log = new HashMap<>();
        log.put("GameCode", Configuration.getGameCode());
        log.put("ChannelCode", channelCode);

        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 3, log);
    }

    // COMMUNITY
    public static void getBuddyList(int playCount, int unPlayCount, String channelCode) {
        Map<String, Object> log = new HashMap<>();
        log.put("PlayBuddy_CNT", playCount);
        log.put("UnplayBuddy_CNT", unPlayCount);
        log.put("GameCode", Configuration.getGameCode());
        log.put("ChannelCode", channelCode);

        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 1, log);
    }

    // COMMUNITY
    public static void getInviteList(String channelCode, int inviteCount) {
        Map<String, Object> log = new HashMap<>();
        log.put("Invite_CNT", inviteCount);
        log.put("GameCode", Configuration.getGameCode());
        log.put("ChannelCode", channelCode);
        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 6, log);
    }

    // COMMUNITY
    public static void getMyProfile(String channelCode) {
        Map<String, Object> log = new HashMap<>();
        log.put("GameCode", Configuration.getGameCode());
        log.put("ChannelCode", channelCode);

        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 7, log);
    }

    // COMMUNITY
    public static void getInviterList(String channelCode) {
        Map<String, Object> log = new HashMap<>();
        log.put("GameCode", Configuration.getGameCode());
        log.put("ChannelCode", channelCode);

        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 8, log);
    }

    // COMMUNITY
    public static void deleteInviters(String channelCode) {
        Map<String, Object> log = new HashMap<>();
        log.put("GameCode", Configuration.getGameCode());
        log.put("ChannelCode", channelCode);

        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 9, log);
    }

    // LATENCY
    public static void sendLatency(int type, Map<String, Object> param) {
        // Modifies the caller's map: any "Type" entry is removed, and the type argument becomes
        // the detail number instead. For example, {Type=2, Elapsed=40} with type 5 is sent as
        // detail 5 carrying only Elapsed. param must not be null, since containsKey is called on
        // it.
        if (param.containsKey("Type")) {
            param.remove("Type");
        }
        LogImpl.getInstance().sendPlatformLog(Latency, type, param);
    }

    // CHANNEL CONNECT
    public static void connectToChannel(String type, String userId) {
        // ACCOUNT detail 8 records a channel connect and detail 9 a disconnect, each with the
        // channel type and user ID.
        Map<String, Object> log = new HashMap<>();
        log.put("ActionChannelType", type);
        log.put("ActionChannelUserId", userId);
        log.put("GameCode", Configuration.getGameCode());

        LogImpl.getInstance().sendPlatformLog(ACCOUNT, 8, log);
    }

    // CHANNEL DISCONNECT
    public static void disconnecToChannel(String type, String userId) {
        Map<String, Object> log = new HashMap<>();
        log.put("ActionChannelType", type);
        log.put("ActionChannelUserId", userId);
        log.put("GameCode", Configuration.getGameCode());

        LogImpl.getInstance().sendPlatformLog(ACCOUNT, 9, log);
    }

    // SET WORLD
    public static void sendSetWorldLog(String worldId) {
        // Setting a world is ACCOUNT detail 20, and removing it is detail 21.
        Map<String, Object> log = new HashMap<>();
        log.put("GameCode", Configuration.getGameCode());
        log.put("WorldId", worldId);

        LogImpl.getInstance().sendPlatformLog(ACCOUNT, 20, log);
    }

    // UNSET WORLD
    public static void sendRemoveWorldLog(String worldId) {
        Map<String, Object> log = new HashMap<>();
        log.put("GameCode", Configuration.getGameCode());
        log.put("WorldId", worldId);

        LogImpl.getInstance().sendPlatformLog(ACCOUNT, 21, log);
    }

    // FACEBOOK DEEP LINK
    public static void sendFacebookDeepLinkLog(Map<String, Object> log) {
        // The caller's map is sent unchanged as detail 1, with no game code added.
        LogImpl.getInstance().sendPlatformLog(FACEBOOK_DEEP_LINK, 1, log);
    }
}
