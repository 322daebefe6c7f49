/*
 * Keeps a per-player local store of notifications, fills it from the server over the TCP session,
 * and answers other kits' questions about it through transfer messages. After sign-in,
 * `getNotificationReq` sends the stored last sequence, and `onReceived(BasePacket)` merges the
 * reply, or any later pushed packet, into the store through `saveNotification`. Incoming entries
 * take over the read flag of stored entries with the same service code and data key, which they
 * then replace. Requests arriving through `onReceived(TransferMessage)` count unread notifications
 * that pass their time window and filters, mark entries read, or list their data keys. The
 * `notificationDataManager` field is shared by every path and is rebuilt whenever the session
 * reports a player change.
 */
package com.zalvovan.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.zalvovan.Configuration;
import com.zalvovan.Notification;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.TransferManager;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.notification.nano.FilterValues;
import com.zalvovan.notification.nano.GetNotificationsReq;
import com.zalvovan.notification.nano.GetNotificationsRes;
import com.zalvovan.notification.nano.NotificationItem;
import com.zalvovan.notification.nano.NotificationNtf;
import com.zalvovan.notification.nano.User;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.plugin.Transfer;
import com.zalvovan.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Single instance, reached through `getInstance`, that both handles TCP packets tagged with
 * `KIT_NAME` and acts as a transfer endpoint for requests from other kits.
 */
public class NotificationManager extends TCPSession implements ITCPSession, ITransfer {
    /**
     * Logged at construction and compared with the stored version in `isNewVersion`, so changing
     * it triggers one new-version report.
     */
    private static final String VERSION = "1.0.0.4100";

    private static final String TAG = NotificationManager.class.getCanonicalName();
    /**
     * Used as the packet service code, as the sender of every transfer reply, and as the value
     * returned by `getServiceCode` and `getKitName`.
     */
    private final String KIT_NAME = "notification";

    private final String NOTIFICATION_COUNT = "notification/count";
    private final String NOTIFICATION_READ = "notification/read";
    private final String NOTIFICATION_SERVICE_DATA_KEY_DETAILS = "notification/serviceDataKey/details";
    /**
     * Sent back under the key "actions" when an unknown action arrives, so the caller can see
     * which actions are supported.
     */
    private final String[] actions = {
        NOTIFICATION_COUNT,
        NOTIFICATION_READ,
        NOTIFICATION_SERVICE_DATA_KEY_DETAILS
    };

    public String getServiceCode() {
        return KIT_NAME;
    }

    /**
     * When a filter key's value list contains this value, that key passes whatever the device
     * reports.
     */
    private final String ALL = "all";
    /**
     * Filter key checked by `checkNMDisplay` before any other key: "N" hides a notification, and
     * "Y" lets it go on to the remaining checks.
     */
    private final String NM_DISPLAY = "NMDisplay";
    private final String NM_LANGUAGE = "NMLanguage";
    /**
     * When this filter key has a non-empty list without `NONE`, the `NMLanguage` key is not
     * compared with the device at all.
     */
    private final String NM_DEFAULT_LANGUAGE = "NMDefaultLanguage";
    /**
     * These two language values keep their region part, while other values are cut to the part
     * before the underscore and lowercased, e.g. "en_US" becomes "en".
     */
    private final String ZH_CN = "zh_CN";
    private final String ZH_TW = "zh_TW";
    private final String UNDER_LINE = "_";
    /**
     * Marks an `NMDefaultLanguage` list as unset, so language filtering goes on as normal.
     */
    private final String NONE = "NONE";

    private final String SERVICE_DATA_KEYS = "serviceDataKeys";


    /**
     * Tied to the player id read at creation; every read and write of notifications goes through
     * it, and it is replaced on each `initNotificationManager` call.
     */
    private NotificationDataManager notificationDataManager;

    /**
     * Sequence of the last get-notifications request; a response carrying any other sequence is
     * dropped in `onReceived`.
     */
    private long getNotification;
    /**
     * Starts at 0, so the first request sequence is 1; incrementAndGet keeps sequences unique
     * across threads.
     */
    private AtomicLong atomicLong = new AtomicLong();

    /**
     * Holder idiom: the JVM creates the instance once, when `getInstance` first touches this
     * class.
     */
    private static class NotificationManagerHolder {
        static final NotificationManager instance = new NotificationManager();
    }

    /**
     * Builds the store for whatever player id the session reports at this moment, which may be
     * replaced later by the session callbacks.
     */
    private NotificationManager() {
        initNotificationManager();
        Log.i(TAG, "[Plug-in Version] Notification : " + VERSION);
    }

    /**
     * Creates a fresh data manager for the current player and application context; it is called
     * again on sign-in, session init and some session updates, so the store follows the active
     * player.
     */
    private void initNotificationManager() {
        String playerId = SessionImpl.getInstance().getPlayerID();
        Context context = ActivityManager.getInstance().getApplicationContext();
        notificationDataManager = new NotificationDataManager(context, playerId);
    }

    /**
     * Re-initialises before requesting, so the last sequence sent comes from the signed-in
     * player's store and not from a previous player's.
     */
    public void onSessionSignInCompleted() {
        initNotificationManager();
        getNotificationReq();
    }

    public void onDisconnected() {
    }

    /**
     * Sizes the array exactly with `getSerializedSize` and writes the message into it; if writing
     * throws `IOException`, the stack trace is printed and the array is still returned.
     */
    private byte[] convert(MessageNano buffer) {
        byte[] bytes = new byte[buffer.getSerializedSize()];
        CodedOutputByteBufferNano codedOutputByteBufferNano = CodedOutputByteBufferNano.newInstance(bytes);
        try {
            buffer.writeTo(codedOutputByteBufferNano);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * Each call returns the previous value plus one; no reset is done here.
     */
    private long getSequence() {
        return atomicLong.incrementAndGet();
    }

    /**
     * Builds a get-notifications request for the current player and game, using the highest stored
     * sequence, and sends it on this TCP session.
     */
    private void getNotificationReq() {
        // Recorded before sending, so the response check in `onReceived` compares against this
        // request's sequence.
        getNotification = getSequence();
        com.zalvovan.Log.v(TAG, "getNotificationReq : " + getNotification);

        User user = new User();
        user.pid = SessionImpl.getInstance().getPlayerID();
        user.gameCode = Configuration.getGameCode();

        // This value is written by `saveNotification` as the highest sequence seen in received
        // items.
        long lastSequence = notificationDataManager.getLastSeq();
        com.zalvovan.Log.v(TAG, "lastSequence : " + lastSequence);

        GetNotificationsReq getNotificationsReq = new GetNotificationsReq();
        getNotificationsReq.sequence = lastSequence;
        getNotificationsReq.user = user;

        BasePacket basePacket = new BasePacket();
        basePacket.serviceCode = KIT_NAME;
        // 1: get notifications request
        basePacket.msgType = 1;
        basePacket.payload = convert(getNotificationsReq);
        // `onReceived` compares the sequence of a type-2 packet with this value, so responses to
        // older requests are ignored.
        basePacket.sequence = getNotification;

        // The send result is only logged; no retry is made here.
        boolean isSend = send(basePacket);
        com.zalvovan.Log.v(TAG, "isSend : " + isSend);
    }

    /**
     * Turns the protobuf filter map into key-to-list form, dropping keys whose `FilterValues` or
     * values array is null; a null map gives an empty map. The lists from `Arrays.asList` are
     * fixed-size, so later changes replace a whole list instead of adding to it.
     */
    private Map<String, List<String>> convert(Map<String, FilterValues> filter) {
        Map<String, List<String>> filterMap = new HashMap<String, List<String>>();

        if (filter != null) {
            Set<String> keys = filter.keySet();
            for (String key : keys) {
                FilterValues filterValues = filter.get(key);
                if (filterValues != null && filterValues.values != null) {
                    List<String> valuesList = Arrays.asList(filterValues.values);
                    filterMap.put(key, valuesList);
                }
            }
        }

        return filterMap;
    }

    /**
     * Copies every field of a received item into `NotificationDetails`; a null item gives null.
     * `read` starts false here and is restored from a matching stored entry in
     * `checkInvalidNotificationDetails`.
     */
    private Notification.NotificationDetails convert(NotificationItem notification) {
        Notification.NotificationDetails notificationDetails = null;

        if (notification != null) {
            notificationDetails = new Notification.NotificationDetails();
            notificationDetails.sequence = notification.sequence;
            notificationDetails.startDate = notification.startDate;
            notificationDetails.endDate = notification.endDate;
            notificationDetails.type = notification.type;
            notificationDetails.serviceCode = notification.serviceCode;
            notificationDetails.serviceDataKey = notification.serviceDataKey;
            notificationDetails.filter = convert(notification.filter);
            notificationDetails.extraData = notification.extraData;
            notificationDetails.deleted = notification.deleted;
            notificationDetails.read = false;
        }

        return notificationDetails;
    }

    /**
     * Removes stored entries whose service code and data key both match a deleted item, ignoring
     * case. Items or stored entries with an empty code or key are skipped, and an empty store or
     * empty input returns early.
     */
    private void deleteNotification(List<Notification.NotificationDetails> deletedList) {
        com.zalvovan.Log.v(TAG, "deleteNotification");
        if (deletedList == null || deletedList.size() == 0) {
            return;
        }

        List<Notification.NotificationDetails> deleteDoneList = new ArrayList<>();
        List<Notification.NotificationDetails> notificationDetailsList = notificationDataManager.getAllNotificationDetails();
        if (notificationDetailsList == null || notificationDetailsList.size() == 0) {
            return;
        }

        for (Notification.NotificationDetails deletedNotificationDetails : deletedList) {
            String deletedServiceCode = deletedNotificationDetails.serviceCode;
            String deletedServiceDataKey = deletedNotificationDetails.serviceDataKey;

            if (TextUtils.isEmpty(deletedServiceCode) || TextUtils.isEmpty(deletedServiceDataKey)) {
                continue;
            }

            for (Notification.NotificationDetails notificationDetails : notificationDetailsList) {
                String serviceCode = notificationDetails.serviceCode;
                String serviceDataKey = notificationDetails.serviceDataKey;

                if (TextUtils.isEmpty(serviceCode) || TextUtils.isEmpty(serviceDataKey)) {
                    continue;
                }

                if (deletedServiceCode.equalsIgnoreCase(serviceCode) && deletedServiceDataKey.equalsIgnoreCase(serviceDataKey)) {
                    com.zalvovan.Log.v(TAG, "deleteNotification found : " + notificationDetails);
                    deleteDoneList.add(notificationDetails);
                    // Stops at the first stored match, so each deleted item removes at most one
                    // stored entry.
                    break;
                }
            }
        }

        // All matches are removed in one batch after both loops are done.
        notificationDataManager.deleteNotificationDetails(deleteDoneList);
    }

    /**
     * Splits the received items into ones to keep and ones flagged deleted, and tracks the highest
     * sequence among all converted items, deleted ones included. For example, sequences 5
     * (deleted), 9 and 7 store the entries for 9 and 7, remove the stored entry matching 5's code
     * and key, and save 9 as the last sequence.
     */
    private void saveNotification(NotificationItem[] notification) {
        if (notification == null || notification.length == 0) {
            com.zalvovan.Log.v(TAG, "notification is null or empty");
            return;
        }

        com.zalvovan.Log.v(TAG, "notifications.length : " + notification.length);
        List<Notification.NotificationDetails> notificationDetailsList = new ArrayList<>();
        List<Notification.NotificationDetails> notificationDetailsDeletedList = new ArrayList<>();
        long lastSequence = 0;
        for (NotificationItem notificationItem : notification) {
            Notification.NotificationDetails notificationDetails = convert(notificationItem);
            if (notificationDetails != null) {
                // Deleted items count toward the maximum too, so the next request's sequence also
                // covers them.
                if (lastSequence < notificationDetails.sequence) {
                    lastSequence = notificationDetails.sequence;
                }

                if (notificationDetails.deleted) {
                    notificationDetailsDeletedList.add(notificationDetails);
                } else {
                    notificationDetailsList.add(notificationDetails);
                }
            }
        }

        int notificationDetailsListSize = notificationDetailsList.size();
        int notificationDetailsDeletedListSize = notificationDetailsDeletedList.size();

        com.zalvovan.Log.v(TAG, "notificationDetailsListSize : " + notificationDetailsListSize);
        com.zalvovan.Log.v(TAG, "notificationDetailsDeletedListSize : " + notificationDetailsDeletedListSize);

        if (notificationDetailsListSize > 0) {
            // Runs before the save, so a stored entry with the same code and key is removed and
            // its read flag copied across; without it, both entries would stay and the read state
            // would be lost.
            checkInvalidNotificationDetails(notificationDetailsList);
            notificationDataManager.saveNotificationDetails(notificationDetailsList);
        }

        if (notificationDetailsDeletedListSize > 0) {
            deleteNotification(notificationDetailsDeletedList);
        }

        // Stays 0 when no item converted or all sequences were 0 or below; in that case the stored
        // last sequence is kept.
        if (0L < lastSequence) {
            notificationDataManager.saveNotificationLastSequence(lastSequence);
        }
    }

    // Carries the read state over from stored entries that are replaced, then removes those entries.
    private void checkInvalidNotificationDetails(List<Notification.NotificationDetails> checkList) {
        // Matching uses service code and data key, ignoring case, and takes only the first stored
        // match for each incoming item; incoming items with an empty code or key keep `read`
        // false.
        List<Notification.NotificationDetails> notificationDetailsList = notificationDataManager.getAllNotificationDetails();
        if (notificationDetailsList.size() == 0) {
            return;
        }

        List<Notification.NotificationDetails> deleteList = new ArrayList<>();

        for (Notification.NotificationDetails notificationDetails : checkList) {
            String serviceCode = notificationDetails.serviceCode;
            String serviceDataKey = notificationDetails.serviceDataKey;

            if (TextUtils.isEmpty(serviceCode) || TextUtils.isEmpty(serviceDataKey)) {
                continue;
            }

            for (Notification.NotificationDetails savedNotificationDetails : notificationDetailsList) {
                String savedServiceCode = savedNotificationDetails.serviceCode;
                String savedServiceDataKey = savedNotificationDetails.serviceDataKey;

                if (!TextUtils.isEmpty(serviceCode) && !TextUtils.isEmpty(serviceDataKey)) {
                    if (serviceCode.equalsIgnoreCase(savedServiceCode) && serviceDataKey.equalsIgnoreCase(savedServiceDataKey)) {
                        // The incoming item is not saved yet, so copying the flag here makes the
                        // later save keep the user's read state.
                        notificationDetails.read = savedNotificationDetails.read;
                        deleteList.add(savedNotificationDetails);
                        break;
                    }
                }
            }
        }

        if (deleteList.size() > 0) {
            notificationDataManager.deleteNotificationDetails(deleteList);
        }
    }

    /**
     * Dispatches on the packet's message type; a payload that fails to parse is caught, its stack
     * trace printed, and nothing is stored.
     */
    public void onReceived(BasePacket basePacket) {
        com.zalvovan.Log.v(TAG, "onReceived");
        try {
            int msgType = basePacket.msgType;
            switch (msgType) {
                // Handled as the reply to `getNotificationReq`, which is only accepted when its
                // sequence equals the one recorded for the last request.
                case 2: {
                    com.zalvovan.Log.v(TAG, "GET_NOTIFICATION_RES");

                    if (getNotification != basePacket.sequence) {
                        com.zalvovan.Log.e(TAG, "sequence not match");
                        return;
                    }

                    GetNotificationsRes getNotificationsRes = GetNotificationsRes.parseFrom(basePacket.payload);
                    int errorCode = getNotificationsRes.errorCode;
                    String errorMessage = getNotificationsRes.errorMessage;

                    com.zalvovan.Log.v(TAG, "errorCode : " + errorCode);
                    com.zalvovan.Log.v(TAG, "errorMessage : " + errorMessage);

                    // A non-zero error code leaves the store untouched, and the expiry cleanup
                    // below is skipped as well.
                    if (errorCode != 0) {
                        com.zalvovan.Log.e(TAG, "errorCode : " + errorCode);
                        return;
                    }

                    saveNotification(getNotificationsRes.notification);

                    // Expired entries are purged only on this reply path; pushed packets in case 3
                    // do not trigger the purge.
                    int deletedCount = deleteInvalidNotificationDetails();
                    com.zalvovan.Log.v(TAG, "Invalid notification deleted : " + deletedCount);
                    break;
                }

                // Pushed notifications are merged the same way as a reply, but without any
                // sequence check.
                case 3: {
                    com.zalvovan.Log.v(TAG, "NOTIFICATION_NTF");
                    NotificationNtf notificationNtf = NotificationNtf.parseFrom(basePacket.payload);
                    saveNotification(notificationNtf.notification);
                    break;
                }

                // Other message types are only logged.
                default:
                    com.zalvovan.Log.e(TAG, "//TODO : parse :" + msgType);
                    break;
            }

        } catch (InvalidProtocolBufferNanoException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getKitName() {
        return KIT_NAME;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /**
     * Reports the new version through `NotificationLog` the first time `isNewVersion` sees a
     * changed value.
     */
    @Override
    public void onCreatedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        boolean isNewVersion = isNewVersion(context);
        if (isNewVersion) {
            String kitName = "Notification";
            String version = VERSION;
            String gameCode = ConfigurationImpl.getInstance().getGameCode();
            NotificationLog.sendNewVersion(kitName, version, gameCode);
        }
    }

    @Override
    public void onInitializedSession() {
        com.zalvovan.Log.v(TAG, "onInitializedSession");
        // Rebuilds the store so it matches the player id the session holds once initialised.
        initNotificationManager();
    }

    @Override
    public void onSignedSession() {
    }

    /**
     * Status 3 or 4 rebuilds the store for the current player; other codes are only logged.
     */
    @Override
    public void onUpdatedSession(int statusCode) {
        com.zalvovan.Log.v(TAG, "onUpdatedSession : " + statusCode);
        if (3 == statusCode || 4 == statusCode) {
            initNotificationManager();
        }
    }

    /**
     * Returns the raw store contents, including read, expired and filtered-out entries.
     */
    public List<Notification.NotificationDetails> getNotificationDetailsList() {
        return notificationDataManager.getAllNotificationDetails();
    }

    /**
     * Replaces the `NMLanguage` list in the map with a normalised copy, e.g. ["en_US", "zh_tw",
     * "", "FR"] becomes ["en", "zh_TW", "fr"]. It changes the filter held by the notification
     * object that was passed in, and a value such as "_x" is dropped because the part before the
     * underscore is empty.
     */
    private void convertFilterNMLanguage(Map<String, List<String>> filter) {
        if (filter == null || filter.size() == 0 || !filter.containsKey(NM_LANGUAGE)) {
            return;
        }

        List<String> languageList = filter.get(NM_LANGUAGE);
        List<String> convertValueList = new ArrayList<>();

        for (String value : languageList) {
            if (TextUtils.isEmpty(value)) {
                continue;
            }

            if (value.equalsIgnoreCase(ZH_CN)) {
                convertValueList.add(ZH_CN);
            } else if (value.equalsIgnoreCase(ZH_TW)) {
                convertValueList.add(ZH_TW);
            } else if (value.contains(UNDER_LINE)) {
                String[] splitResult = value.split(UNDER_LINE);
                if (splitResult.length > 0 && !TextUtils.isEmpty(splitResult[0])) {
                    convertValueList.add(splitResult[0].toLowerCase(Locale.US));
                }
            } else {
                convertValueList.add(value.toLowerCase(Locale.US));
            }
        }

        filter.put(NM_LANGUAGE, convertValueList);
    }

    /**
     * Cuts the device's `NMLanguage` value to the lowercased part before the first underscore, so
     * it can match filter values normalised by `convertFilterNMLanguage`. zh_CN and zh_TW in any
     * case, and values without an underscore, are left as they are.
     */
    private void convertDeviceInfoNMLanguage(Map<String, String> deviceInfo) {
        if (deviceInfo == null || deviceInfo.size() == 0 || !deviceInfo.containsKey(NM_LANGUAGE)) {
            return;
        }

        String language = deviceInfo.get(NM_LANGUAGE);
        if (TextUtils.isEmpty(language) || language.equalsIgnoreCase(ZH_CN) || language.equalsIgnoreCase(ZH_TW)) {
            return;
        }

        if (language.contains(UNDER_LINE)) {
            String[] splitResult = language.split(UNDER_LINE);
            if (splitResult.length > 0 && !TextUtils.isEmpty(splitResult[0])) {
                deviceInfo.put(NM_LANGUAGE, splitResult[0].toLowerCase(Locale.US));
            }
        }
    }

    /**
     * A filter without `NMDisplay` passes, and a missing or empty list fails. "N" wins over "Y",
     * so ["Y", "N"] fails, and the check is case-sensitive, so ["y"] fails as an unknown value.
     */
    private boolean checkNMDisplay(Map<String, List<String>> filter) {
        boolean isValidNMDisplay = false;

        if (filter.containsKey(NM_DISPLAY)) {
            List<String> nmDisplayValueList = filter.get(NM_DISPLAY);
            if (nmDisplayValueList == null || nmDisplayValueList.size() == 0) {
                com.zalvovan.Log.v(TAG, "Invalid notification : reason(NMDisplay is null or empty)");
            } else {
                if (nmDisplayValueList.contains("N")) {
                    com.zalvovan.Log.v(TAG, "Invalid notification : reason(NMDisplay contains 'N')");
                } else if (nmDisplayValueList.contains("Y")) {
                    isValidNMDisplay = true;
                } else {
                    com.zalvovan.Log.v(TAG, "Invalid notification : reason(NMDisplay contains unknown values) : " + nmDisplayValueList);
                }
            }
        } else {
            isValidNMDisplay = true;
        }

        return isValidNMDisplay;
    }

    /**
     * Returns the unread stored notifications for the service whose time window holds now and
     * whose filter matches the device info. The checks run in order: read flag, time, empty
     * filter, device info present, `NMDisplay`, then every remaining filter key.
     */
    private List<Notification.NotificationDetails> getValidNotificationDetailsList(String serviceCode) {
        com.zalvovan.Log.v(TAG, "getValidNotificationDetailsList : " + serviceCode);
        List<Notification.NotificationDetails> validNotificationDetailsList = new ArrayList<>();

        List<Notification.NotificationDetails> notificationDetailsList = notificationDataManager.getNotificationDetails(serviceCode);
        if (notificationDetailsList == null || notificationDetailsList.size() == 0) {
            com.zalvovan.Log.v(TAG, "notificationDetailsList is null or empty");
            return validNotificationDetailsList;
        }

        // Device info is normalised once before the loop, and the same map is used for every
        // notification.
        Map<String, String> deviceInfo = SessionImpl.getInstance().getZalvovanSDeviceInfo();
        convertDeviceInfoNMLanguage(deviceInfo);
        com.zalvovan.Log.v(TAG, "deviceInfo : " + deviceInfo);

        for (Notification.NotificationDetails notificationDetails : notificationDetailsList) {
            if (notificationDetails.read) {
                com.zalvovan.Log.v(TAG, "already read. pass...");
                continue;
            }

            // Times are in seconds and both bounds are inclusive: with start 100 and end 200, now
            // 200 passes and now 201 fails.
            long currentTime = System.currentTimeMillis() / 1000;
            long startTime = notificationDetails.startDate;
            long endTime = notificationDetails.endDate;

            if (startTime <= currentTime && currentTime <= endTime) {
                Map<String, List<String>> filter = notificationDetails.filter;
                // A notification with no filter is valid on any device, even when device info is
                // empty.
                if (filter == null || filter.size() == 0) {
                    com.zalvovan.Log.v(TAG, "filter is null or empty. validFilter : " + notificationDetails);
                    validNotificationDetailsList.add(notificationDetails);
                    continue;
                }

                if (deviceInfo == null || deviceInfo.size() == 0) {
                    com.zalvovan.Log.v(TAG, "Invalid notification : reason(deviceInfo is null or empty)");
                    continue;
                }

                boolean isValidNMDisplay = checkNMDisplay(filter);
                if (!isValidNMDisplay) {
                    continue;
                }

                boolean isValidFilter = true;
                Set<String> filterKeys = filter.keySet();
                List<String> filterValues = null;

                // True only when `NMDefaultLanguage` has a non-empty list that does not contain
                // `NONE`; in that case the device language is not checked.
                boolean existDefaultLanguage = false;
                if (filter.containsKey(NM_DEFAULT_LANGUAGE)) {
                    filterValues = filter.get(NM_DEFAULT_LANGUAGE);
                    if (filterValues != null && filterValues.size() > 0 && !filterValues.contains(NONE)) {
                        existDefaultLanguage = true;
                    }
                }

                // Normalisation is only needed when the language key will actually be compared.
                if (!existDefaultLanguage) {
                    convertFilterNMLanguage(filter);
                }

                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(notificationDetails).append("\n");

                // Every key must pass; the first failure ends the loop and rejects the
                // notification. Keys with an empty list or "all", the `NMDefaultLanguage` and
                // `NMDisplay` keys, and `NMLanguage` when a default language is set are all passed
                // over. For example, filter {"k": ["a", "b"]} passes with device "k" = "b" and
                // fails when the device has no "k".
                for (String key : filterKeys) {
                    filterValues = filter.get(key);
                    if (filterValues == null || filterValues.size() == 0) {
                        stringBuilder.append("filter valueList is null or empty. skip..").append("\n");
                        continue;
                    }

                    if (filterValues.contains(ALL)) {
                        stringBuilder.append(key).append(" contains '").append(ALL).append("'. ok..").append("\n");
                        continue;
                    }

                    if (key.equalsIgnoreCase(NM_DEFAULT_LANGUAGE) || key.equalsIgnoreCase(NM_DISPLAY)) {
                        continue;
                    }

                    if (key.equalsIgnoreCase(NM_LANGUAGE) && existDefaultLanguage) {
                        stringBuilder.append(NM_DEFAULT_LANGUAGE).append(" value was set. ok..").append("\n");
                        continue;
                    }

                    // Both lookup and `contains` are exact and case-sensitive, so a device value
                    // of "A" does not match ["a"].
                    String deviceValue = deviceInfo.get(key);
                    if (TextUtils.isEmpty(deviceValue)) {
                        isValidFilter = false;
                        stringBuilder.append("Invalid notification : reason(deviceValue not found : ").append(key).append(")");
                        break;
                    }

                    if (!filterValues.contains(deviceValue)) {
                        isValidFilter = false;
                        stringBuilder.append("Invalid notification : reason(filter) : ").append("'").append(deviceValue).append("'");
                        stringBuilder.append(" is not included in ").append(filterValues).append("\n");
                        break;
                    }

                    stringBuilder.append("'").append(deviceValue).append("'");
                    stringBuilder.append(" is included in ").append(filterValues).append(". ok..").append("\n");
                }

                if (isValidFilter) {
                    validNotificationDetailsList.add(notificationDetails);
                }

                stringBuilder.append("\n").append("Validation result : ").append("'").append(isValidFilter);
                // The whole trace for one notification is written as a single debug entry.
                com.zalvovan.Log.d(TAG, stringBuilder.toString());
            } else {
                com.zalvovan.Log.d(TAG, "Invalid notification : reason(time)");
            }
        }

        return validNotificationDetailsList;
    }

    /**
     * Counts only entries that `getValidNotificationDetailsList` accepts, so read, expired and
     * filtered-out entries are not included.
     */
    public int getNewNotificationCount(String serviceCode) {
        List<Notification.NotificationDetails> notificationDetailsList = getValidNotificationDetailsList(serviceCode);
        return notificationDetailsList.size();
    }

    /**
     * Deletes each stored entry whose end date is earlier than now in seconds, one call per entry,
     * and returns how many were removed. An entry ending exactly now is kept, which matches the
     * inclusive bound used for validity.
     */
    public int deleteInvalidNotificationDetails() {
        int deleteCount = 0;
        List<Notification.NotificationDetails> notificationDetailsList = notificationDataManager.getAllNotificationDetails();
        if (notificationDetailsList == null || notificationDetailsList.size() <= 0) {
            return deleteCount;
        }

        for (Notification.NotificationDetails notificationDetails : notificationDetailsList) {

            long currentTime = Utils.getCurrentTimeMillis() / 1000;
            long endTime = notificationDetails.endDate;

            if (currentTime > endTime) {
                com.zalvovan.Log.v(TAG, "deleted. because of time is over : " + notificationDetails.sequence);
                notificationDataManager.deleteNotificationDetails(notificationDetails);
                deleteCount++;
            }
        }

        return deleteCount;
    }

    /**
     * Handles requests from other kits. A null message, or an empty sender, receiver or action, is
     * only logged and gets no reply. Each known action needs request type 0 and answers with type
     * 1, addressed to the original sender and carrying the original request code.
     */
    @Override
    public void onReceived(Transfer.TransferMessage message) {
        com.zalvovan.Log.v(TAG, "onReceived :" + message);

        if (message == null) {
            com.zalvovan.Log.e(TAG, "message is null");
            return;
        }

        String sender = message.sender;
        if (TextUtils.isEmpty(sender)) {
            com.zalvovan.Log.e(TAG, "sender is null or empty");
            return;
        }

        String receiver = message.receiver;
        if (TextUtils.isEmpty(receiver)) {
            com.zalvovan.Log.e(TAG, "receiver is null or empty");
            return;
        }

        String action = message.action;
        if (TextUtils.isEmpty(action)) {
            com.zalvovan.Log.e(TAG, "action is null or empty");
            return;
        }

        Bundle bundle;
        switch (action) {
            case NOTIFICATION_COUNT: {
                com.zalvovan.Log.v(TAG, NOTIFICATION_COUNT);

                // Any type other than 0 is answered with result code 4 and no data.
                if (message.type != 0) {
                    String msg = "message.type is not request : " + message.type;
                    com.zalvovan.Log.e(TAG, msg);

                    sendNotificationFail(NOTIFICATION_COUNT, sender, message.requestCode, 4, null);
                    return;
                }

                String serviceCode = null;
                bundle = message.requestParams;
                if (bundle != null) {
                    // Unlike the other two actions, a missing bundle or service code is not
                    // rejected here; the value is passed on as it is.
                    serviceCode = bundle.getString("serviceCode");
                }

                int newCount = getNewNotificationCount(serviceCode);
                com.zalvovan.Log.v(TAG, "newCount : " + newCount);

                sendNotificationCountSuccess(sender, message.requestCode, newCount);
                break;
            }

            case NOTIFICATION_READ: {
                com.zalvovan.Log.v(TAG, NOTIFICATION_READ);

                if (message.type != 0) {
                    String msg = "message.type is not request : " + message.type;
                    com.zalvovan.Log.e(TAG, msg);

                    sendNotificationFail(NOTIFICATION_READ, sender, message.requestCode, 4, null);
                    return;
                }

                String serviceCode = null;
                bundle = message.requestParams;
                if (bundle != null) {
                    serviceCode = bundle.getString("serviceCode");
                }

                // A missing service code is answered with result code 6 and a "reason" entry.
                if (TextUtils.isEmpty(serviceCode)) {
                    bundle = new Bundle();
                    bundle.putString("reason", "serviceCode is null or empty");

                    sendNotificationFail(NOTIFICATION_READ, sender, message.requestCode, 6, bundle);
                    return;
                }

                com.zalvovan.Log.v(TAG, "serviceCode : " + serviceCode);

                // The bundle is non-null here because the service code came from it. A missing key
                // list makes `updateReadNotification` do nothing, yet a success reply is still
                // sent.
                ArrayList<String> arrayListServiceDataKeys = bundle.getStringArrayList(SERVICE_DATA_KEYS);
                com.zalvovan.Log.v(TAG, "serviceDataKeyList : " + arrayListServiceDataKeys);

                // The boolean result is ignored; the success reply is sent in every case that
                // reaches this point.
                updateReadNotification(serviceCode, arrayListServiceDataKeys);

                sendNotificationReadSuccess(sender, message.requestCode);
                break;
            }

            case NOTIFICATION_SERVICE_DATA_KEY_DETAILS: {
                com.zalvovan.Log.v(TAG, NOTIFICATION_SERVICE_DATA_KEY_DETAILS);

                if (message.type != 0) {
                    String msg = "message.type is not request : " + message.type;
                    com.zalvovan.Log.e(TAG, msg);

                    sendNotificationFail(NOTIFICATION_SERVICE_DATA_KEY_DETAILS, sender, message.requestCode, 4, null);
                    return;
                }

                String serviceCode = null;
                bundle = message.requestParams;
                if (bundle != null) {
                    serviceCode = bundle.getString("serviceCode");
                }
                com.zalvovan.Log.v(TAG, "serviceCode : " + serviceCode);

                if (TextUtils.isEmpty(serviceCode)) {
                    Bundle resultData = new Bundle();
                    resultData.putString("reason", "serviceCode is null or empty");
                    sendNotificationFail(NOTIFICATION_SERVICE_DATA_KEY_DETAILS, sender, message.requestCode, 6, resultData);
                    return;
                }

                // Gathers the data keys of the currently valid unread notifications in store
                // order, skipping empty keys and keeping duplicates.
                List<Notification.NotificationDetails> validNotificationDetailsList = getValidNotificationDetailsList(serviceCode);
                ArrayList<String> arrayListServiceDataKeys = new ArrayList<>();
                String serviceDataKey;
                for (Notification.NotificationDetails notificationDetails : validNotificationDetailsList) {
                    serviceDataKey = notificationDetails.serviceDataKey;

                    if (TextUtils.isEmpty(serviceDataKey)) {
                        continue;
                    }

                    arrayListServiceDataKeys.add(serviceDataKey);
                }

                bundle = new Bundle();
                bundle.putStringArrayList(SERVICE_DATA_KEYS, arrayListServiceDataKeys);
                sendNotificationLastServiceDataKeySuccess(sender, message.requestCode, bundle);
                break;
            }

            // An unknown action is answered with result code 5 and the list of supported actions.
            default:
                com.zalvovan.Log.w(TAG, "wrong action");

                Bundle resultData = new Bundle();
                resultData.putStringArray("actions", actions);

                sendNotificationFail(action, sender, message.requestCode, 5, resultData);
                return;
        }
    }

    /**
     * Sets `read` on each stored notification of the service whose data key matches any listed
     * key, ignoring case, and saves each one as it is changed. It returns false only for an empty
     * service code or key list; it returns true otherwise, even when nothing matched.
     */
    private boolean updateReadNotification(String serviceCode, ArrayList<String> serviceDataKeyList) {
        boolean isUpdated = false;
        if (TextUtils.isEmpty(serviceCode)) {
            com.zalvovan.Log.v(TAG, "serviceCode is null or empty");
            return isUpdated;
        }

        if (serviceDataKeyList == null || serviceDataKeyList.size() == 0) {
            com.zalvovan.Log.v(TAG, "serviceDataKeyList is null or empty");
            return isUpdated;
        }

        List<Notification.NotificationDetails> notificationDetailsList = notificationDataManager.getNotificationDetails(serviceCode);
        if (notificationDetailsList == null || notificationDetailsList.size() == 0) {
            com.zalvovan.Log.v(TAG, "notificationDetailsList is null or empty");
            isUpdated = true;
            return isUpdated;
        }

        for (Notification.NotificationDetails notificationDetails : notificationDetailsList) {
            String serviceDataKey = notificationDetails.serviceDataKey;

            if (TextUtils.isEmpty(serviceDataKey)) {
                continue;
            }

            for (String deleteServiceDataKey : serviceDataKeyList) {
                if (serviceDataKey.equalsIgnoreCase(deleteServiceDataKey)) {
                    notificationDetails.read = true;
                    notificationDataManager.saveNotificationDetails(notificationDetails);
                    break;
                }
            }
        }

        isUpdated = true;

        return isUpdated;
    }

    /**
     * Success replies always go from `KIT_NAME` with type 1 and result code 0; the count is in the
     * result bundle under "count".
     */
    private void sendNotificationCountSuccess(String receiver, int requestCode, int count) {
        Transfer.TransferMessage resultMessage = new Transfer.TransferMessage();
        resultMessage.sender = KIT_NAME;
        resultMessage.receiver = receiver;
        resultMessage.action = NOTIFICATION_COUNT;
        resultMessage.requestCode = requestCode;
        resultMessage.type = 1;
        resultMessage.resultCode = 0;

        Bundle resultData = new Bundle();
        resultData.putInt("count", count);
        resultMessage.resultData = resultData;

        TransferManager transferManager = TransferManager.getInstance();
        transferManager.send(resultMessage);
    }

    /**
     * Sends the list of data keys prepared by the details action, unchanged, as a success reply.
     */
    private void sendNotificationLastServiceDataKeySuccess(String receiver, int requestCode, Bundle resultData) {
        Transfer.TransferMessage resultMessage = new Transfer.TransferMessage();
        resultMessage.sender = KIT_NAME;
        resultMessage.receiver = receiver;
        resultMessage.action = NOTIFICATION_SERVICE_DATA_KEY_DETAILS;
        resultMessage.requestCode = requestCode;
        resultMessage.type = 1;
        resultMessage.resultCode = 0;
        resultMessage.resultData = resultData;

        TransferManager transferManager = TransferManager.getInstance();
        transferManager.send(resultMessage);
    }

    /**
     * Sends a success reply with no result data.
     */
    private void sendNotificationReadSuccess(String receiver, int requestCode) {
        Transfer.TransferMessage resultMessage = new Transfer.TransferMessage();
        resultMessage.sender = KIT_NAME;
        resultMessage.receiver = receiver;
        resultMessage.action = NOTIFICATION_READ;
        resultMessage.requestCode = requestCode;
        resultMessage.type = 1;
        resultMessage.resultCode = 0;

        TransferManager transferManager = TransferManager.getInstance();
        transferManager.send(resultMessage);
    }

    /**
     * The action is echoed back, including an unknown one, so the caller can match the failure to
     * its request.
     */
    private void sendNotificationFail(String action, String receiver, int requestCode, int resultCode, Bundle resultData) {
        Transfer.TransferMessage resultMessage = new Transfer.TransferMessage();
        resultMessage.sender = KIT_NAME;
        resultMessage.receiver = receiver;
        resultMessage.action = action;
        resultMessage.requestCode = requestCode;
        resultMessage.type = 1;
        resultMessage.resultCode = resultCode;
        resultMessage.resultData = resultData;

        TransferManager transferManager = TransferManager.getInstance();
        transferManager.send(resultMessage);
    }

    /**
     * Compares the stored version with `VERSION` and stores the current one when they differ, so
     * only the first call after a change returns true.
     */
    boolean isNewVersion(Context context) {
        String beforeVersion = NotificationVersionDataManager.getVersion(context);
        String currentVersion = VERSION;

        boolean isNewVersion = false;
        if (!beforeVersion.equals(currentVersion)) {
            NotificationVersionDataManager.setVersion(context, currentVersion);
            isNewVersion = true;
        }

        return isNewVersion;
    }

    /**
     * Creates the instance on first call through the holder class.
     */
    public static NotificationManager getInstance() {
        return NotificationManagerHolder.instance;
    }

}
