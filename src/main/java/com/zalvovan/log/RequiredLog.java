/*
 * Keeps one shared JSON object of common log fields (device, locale, session, channel and
 * extension values) and stamps a copy of it into each new log. The private constructor fills it
 * once from the session, device and cache. After that, the plugin lifecycle callbacks and the
 * extension-cache callbacks each queue a Runnable on LogThread that rereads a few sources and
 * rewrites only the keys whose values differ. When a queued change does alter a key, the single
 * registered listener is told. buildLogJson returns a separate copy that carries a timestamp and a
 * unique key.
 */
package com.zalvovan.log;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.impl.LogThread;
import com.zalvovan.plugin.PluginCallback;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as a plugin lifecycle callback and as a listener on LogExtensionCache, so that
 * session changes and extension key changes land in the same logData object.
 */
public class RequiredLog implements PluginCallback, LogExtensionCache.CacheEventListener {
    private static final String TAG = "RequiredLog";

    private static class InstanceHolder {
        static final RequiredLog instance = new RequiredLog();
    }

    /**
     * Lazily initialized singleton holder.
     */
    private static class SingletonHolder {
        static final RequiredLog instance = new RequiredLog();
    }

    /**
     * The holder class builds the instance on the first call. The constructor therefore reads the
     * application context at that moment, and if it is still null then the session and identifier
     * fields start as empty strings.
     */
    public static RequiredLog getInstance() { return SingletonHolder.instance; }

    /**
     * Fired after a queued Runnable has actually changed at least one key in logData. It is not
     * fired when all the recomputed values equal the stored ones.
     */
    public interface RequiredLogEventListener {
        void onUpdated();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    }

    @Override
    public void onDestroy() {}

    @Override
    public void onPause() {}

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {}

    @Override
    public void onStop() { }

    @Override
    public synchronized void notifyElementPut(final Map<String, Object> cache, final String key) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;
                try {
                    if (logData.has(key)) {
                        String ori = logData.getString(key);
                        // A null value here fails the equals check, and JSONObject.put with a null
                        // value removes the key, so a cache entry mapped to null ends up deleting
                        // it from logData.
                        String update = (String) cache.get(key);
                        if (!ori.equals(update)) {
                            logData.put(key, update);
                            isUpdated = true;
                        }
                    } else {
                        // A key absent from logData is always copied and counted as a change, even
                        // when the cache value is empty.
                        String put = (String) cache.get(key);
                        logData.put(key, put);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated) {
                    if (listener != null)
                        listener.onUpdated();
                }
            }
        };
        LogThread.getInstance().put(runnable);
    }

    @Override
    public synchronized void notifyElementRemoved(final Map<String, Object> cache, final String key) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;
                if (logData.has(key)) {
                    logData.remove(key);
                    isUpdated = true;
                }
                if (isUpdated) {
                    if (listener != null)
                        listener.onUpdated();
                }
            }
        };
        LogThread.getInstance().put(runnable);
    }

    @Override
    public synchronized void notifyElementUpdated(final Map<String, Object> cache, final String key) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;
                try {
                    if (logData.has(key)) {
                        String ori = logData.getString(key);
                        String update = (String) cache.get(key);
                        if (!ori.equals(update)) {
                            logData.put(key, update);
                            isUpdated = true;
                        }
                    } else {
                        String put = (String) cache.get(key);
                        logData.put(key, put);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated) {
                    if (listener != null)
                        listener.onUpdated();
                }
            }
        };
        LogThread.getInstance().put(runnable);
    }

    @Override
    public synchronized void onConfigurationChanged(Configuration configuration) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;
                try {
                    // The "" default means a missing key counts as different from any non-empty
                    // locale string, so the key is added back.
                    String ori = logData.optString("I_LanguageCD", "");
                    String update = Locale.getDefault().toString();
                    if (!ori.equals(update)) {
                        logData.put("I_LanguageCD", update);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated) {
                    if (listener != null)
                        listener.onUpdated();
                }
            }
        };
        LogThread.getInstance().put(runnable);
    }

    @Override
    public synchronized void onCreatedSession() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Context applicationContext = ActivityManager.getInstance().getApplicationContext();
                String tempID;
                try {
                    logData.put("I_CountryCD", SessionImpl.getInstance().getCountryCode());
                    logData.put("I_OS", "1");
                    logData.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
                    logData.put("I_DeviceModel", Utils.getDeviceModelName());
                    logData.put("I_PID", SessionImpl.getInstance().getPlayerID());
                    logData.put("I_TimeZone", Utils.getTimeZoneOnLog());
                    logData.put("I_LanguageCD", Locale.getDefault().toString());
                    logData.put("I_SDKVersion", com.zalvovan.Configuration.getSDKVersion());
                    logData.put("I_ChannelType", "100");
                    logData.put("I_ConnectIP", getClientIP2());
                    logData.put("I_TID", SessionImpl.getInstance().getTrackingID());
                    logData.put("I_GameVersion", Utils.getAppVersion(applicationContext));
                    logData.put("I_Region", getRegion2());
                    tempID = getAndroidId(applicationContext);
                    logData.put("I_UDID", tempID);
                    tempID = getAdvertisingId(applicationContext);
                    logData.put("I_PlatformADID", tempID);

                    logData.put("I_JoinedCountryCode", getJoinedCountryCode2());
                    logData.put("I_World", getWorld2());
                    logData.put("I_City", getCity2());
                    logData.put("I_GameCode", com.zalvovan.Configuration.getGameCode());

                    // Extension values are copied before the listener is registered, and changes
                    // made after registration arrive through the notify methods. Null values are
                    // skipped, so they do not remove keys already set.
                    for (String key : LogExtensionCache.getInstance().keySet()) {
                        String value = LogExtensionCache.getInstance().get(key);
                        if (value != null)
                            logData.put(key, value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Registration happens only here, not in the constructor, so extension-cache
                // changes made before a session is created do not reach logData through the notify
                // methods.
                LogExtensionCache.getInstance().registerListener(RequiredLog.this);
            }
        };
        LogThread.getInstance().put(runnable);
    }

    @Override
    public synchronized void onInitializedSession() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;
                try {
                    String ori;
                    String update;
                    ori = logData.optString("I_PID", "");
                    update = SessionImpl.getInstance().getPlayerID();
                    if (!ori.equals(update)) {
                        logData.put("I_PID", update);
                        isUpdated = true;
                    }

                    // Using "100" as the default means a missing key is treated as equal and is
                    // not added back here.
                    ori = logData.optString("I_ChannelType", "100");
                    update = "100";
                    if (!ori.equals(update)) {
                        logData.put("I_ChannelType", update);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated) {
                    if (listener != null)
                        listener.onUpdated();
                }
            }
        };
        LogThread.getInstance().put(runnable);
    }

    @Override
    public synchronized void onResume() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    String ori = logData.optString("I_TimeZone", "");
                    String update = Utils.getTimeZoneOnLog();
                    if (!ori.equals(update)) {
                        logData.put("I_TimeZone", update);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated) {
                    if (listener != null)
                        listener.onUpdated();
                }
            }
        };
        LogThread.getInstance().put(runnable);
    }

    @Override
    public synchronized void onSignedSession() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    String ori = logData.optString("I_Region", "");
                    String update = getRegion2();
                    if (!ori.equals(update)) {
                        logData.put("I_Region", update);
                        isUpdated = true;
                    }

                    ori = logData.optString("I_JoinedCountryCode", "");
                    update = getJoinedCountryCode2();
                    if (!ori.equals(update)) {
                        logData.put("I_JoinedCountryCode", update);
                        isUpdated = true;
                    }

                    ori = logData.optString("I_ChannelType", "100");
                    // getChannelCodes gives "100" when no channel is connected, which matches the
                    // default used on the line above, so a missing key with no connections is not
                    // rewritten.
                    update = getChannelCodes();
                    if (!ori.equals(update)) {
                        logData.put("I_ChannelType", update);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated) {
                    if (listener != null)
                        listener.onUpdated();
                }
            }
        };
        LogThread.getInstance().put(runnable);
    }

    @Override
    public synchronized void onUpdatedSession(final int reason) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                switch (reason) {
                    // Cases 3 and 4 fall through to one shared block.
                    case 3:
                    case 4:
                        try {
                            String ori = logData.optString("I_Region", "");
                            String update = getRegion2();
                            if (!ori.equals(update)) {
                                logData.put("I_Region", update);
                                isUpdated = true;
                            }

                            ori = logData.optString("I_JoinedCountryCode", "");
                            update = getJoinedCountryCode2();
                            if (!ori.equals(update)) {
                                logData.put("I_JoinedCountryCode", update);
                                isUpdated = true;
                            }

                            ori = logData.optString("I_ChannelType", "100");
                            update = getChannelCodes();
                            if (!ori.equals(update)) {
                                logData.put("I_ChannelType", update);
                                isUpdated = true;
                            }

                            ori = logData.optString("I_PID", "");
                            update = SessionImpl.getInstance().getPlayerID();
                            if (!ori.equals(update)) {
                                logData.put("I_PID", update);
                                isUpdated = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                    case 2:
                        try {
                            String ori = logData.optString("I_World", "");
                            String update = getWorld2();
                            if (!ori.equals(update)) {
                                logData.put("I_World", update);
                                isUpdated = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 5:
                        try {
                            String ori = logData.optString("I_ChannelType", "100");
                            String update = getChannelCodes();
                            if (!ori.equals(update)) {
                                logData.put("I_ChannelType", update);
                                isUpdated = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }

                if (isUpdated) {
                    if (listener != null)
                        listener.onUpdated();
                }
            }
        };
        LogThread.getInstance().put(runnable);
    }


    /**
     * Holds the common fields that every outgoing log inherits. It is built in the constructor and
     * then changed only by runnables queued on LogThread.
     */
    private JSONObject logData;
    private RequiredLogEventListener listener;

    public void setRequiredLogEventListener(RequiredLogEventListener listener) {
        this.listener = listener;
    }

    /**
     * Fields that need the context or session are filled with empty strings when the context is
     * null. Device, locale, SDK, channel, IP and game code fields are set in both branches.
     */
    private RequiredLog() {
        logData = new JSONObject();

        Context applicationContext = ActivityManager.getInstance().getApplicationContext();
        String tempID;
        try {
            if (applicationContext == null) {
                logData.put("I_CountryCD", new String());
                logData.put("I_PID", new String());
                logData.put("I_TID", new String());
                logData.put("I_GameVersion", new String());
                logData.put("I_UDID", new String());
                logData.put("I_PlatformADID", new String());

                logData.put("I_City", new String());
                logData.put("I_World", new String());
                logData.put("I_Region", new String());
                logData.put("I_JoinedCountryCode", new String());
            } else {
                logData.put("I_CountryCD", SessionImpl.getInstance().getCountryCode());
                logData.put("I_PID", SessionImpl.getInstance().getPlayerID());
                logData.put("I_TID", SessionImpl.getInstance().getTrackingID());
                logData.put("I_GameVersion", Utils.getAppVersion(applicationContext));
                tempID = getAndroidId(applicationContext);
                logData.put("I_UDID", tempID);
                tempID = getAdvertisingId(applicationContext);
                logData.put("I_PlatformADID", tempID);

                logData.put("I_City", getCity2());
                logData.put("I_World", getWorld2());
                logData.put("I_Region", getRegion2());
                logData.put("I_JoinedCountryCode", getJoinedCountryCode2());
            }

            logData.put("I_OS", "1");
            logData.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
            logData.put("I_DeviceModel", Utils.getDeviceModelName());
            logData.put("I_TimeZone", Utils.getTimeZoneOnLog());
            logData.put("I_LanguageCD", Locale.getDefault().toString());
            logData.put("I_SDKVersion", com.zalvovan.Configuration.getSDKVersion());
            logData.put("I_ChannelType", "100");
            logData.put("I_ConnectIP", getClientIP2());
            logData.put("I_GameCode", com.zalvovan.Configuration.getGameCode());

            // Extension values present at construction are copied in. Later changes to the cache
            // need the listener that onCreatedSession registers.
            for (String key : LogExtensionCache.getInstance().keySet()) {
                String value = LogExtensionCache.getInstance().get(key);
                if (value != null)
                    logData.put(key, value);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the codes of every channel with a non-empty connected ID, in the order getChannelKeys
     * returns the keys, separated by commas. For example, connected channels with codes 101 and
     * 102 give "101,102". With none connected the result is "100".
     */
    private String getChannelCodes() {
        StringBuffer stringBuffer = new StringBuffer();
        Context applicationContext = ActivityManager.getInstance().getApplicationContext();
        boolean none = true;
        ChannelManager channelManager = ChannelManager.getInstance();
        for (String key : channelManager.getChannelKeys()) {
            if (!TextUtils.isEmpty(ChannelDataManager.getConnectedChannelID(applicationContext, key))) {
                none = false;
                // A comma is added before every code except the first, so the result has no
                // leading or trailing separator.
                if (stringBuffer.length() > 0)
                    stringBuffer.append(",");

                stringBuffer.append(channelManager.getChannel(key).getCode());
            }
        }
        if (none) {
            stringBuffer.append("100");
        }
        return stringBuffer.toString();
    }

    /**
     * Maps null or empty session values to an empty string. logData then always holds a string,
     * and the compare-then-write steps never put null, which would remove the key.
     */
    private String getCity2() {
        String result = SessionImpl.getInstance().getCity();
        if (TextUtils.isEmpty(result)) {
            result = new String();
        }
        return result;
    }

    /**
     * Same empty-string mapping for the client IP, so I_ConnectIP is always present as a string.
     */
    private String getClientIP2() {
        String clientIP = SessionImpl.getInstance().getClientIP();
        if (TextUtils.isEmpty(clientIP)) {
            clientIP = new String();
        }
        return clientIP;
    }

    /**
     * Normalizes the joined country code the same way, so comparisons with optString defaults of
     * "" see an unset value as unchanged.
     */
    private String getJoinedCountryCode2() {
        String result = SessionImpl.getInstance().getJoinedCountryCode();
        if (TextUtils.isEmpty(result)) {
            result = new String();
        }
        return result;
    }

    /**
     * Region is normalized to an empty string. onSignedSession and onUpdatedSession rely on this
     * to compare it with the stored value.
     */
    private String getRegion2() {
        String region = SessionImpl.getInstance().getRegion();
        if (TextUtils.isEmpty(region)) {
            region = new String();
        }
        return region;
    }

    /**
     * World is normalized to an empty string before it is compared in onUpdatedSession cases 1 and
     * 2.
     */
    private String getWorld2() {
        String result = SessionImpl.getInstance().getWorld();
        if (TextUtils.isEmpty(result)) {
            result = new String();
        }
        return result;
    }

    /**
     * Serializes logData to text under the instance lock. buildLogJson parses this text, so the
     * object it returns is independent of logData.
     */
    synchronized String toJsonString() {
        return logData.toString();
    }

    /**
     * Each call yields a fresh copy of the common fields plus three per-log keys. If a
     * JSONException occurs, an empty object is returned instead, so the result is never null.
     */
    JSONObject buildLogJson() {
        JSONObject combined = null;
        try {

            // The pattern joins milliseconds to seconds with a colon, and Locale.US keeps the
            // digits ASCII whatever the device locale is.
            String now = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US)).format(Calendar.getInstance().getTime());
            // A random UUID has 36 characters including four hyphens. Removing them and
            // upper-casing leaves 32 upper-case hex characters as I_LogKey.
            String logKey = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);

            combined = new JSONObject(toJsonString());
            combined.put("I_Now", now);
            combined.put("I_NMTimestamp", Utils.getCurrentTimeMillis());
            combined.put("I_LogKey", logKey);

        } catch (JSONException e) {
            e.printStackTrace();
            combined = new JSONObject();
        }
        return combined;
    }

    /**
     * Returns whatever Utils.getAdvertisingId gives right away, with empty meaning not yet known.
     * If the callback runs later, it queues a write of the received ID to I_PlatformADID on
     * LogThread, and that path does not notify the listener.
     */
    private String getAdvertisingId(Context context) {
        class EmailLogCallback implements Utils.AdvertisingIdCallback {
            @Override
            public void onReceived(final String advertisingId) {
                synchronized (this) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // An empty or null received ID is stored as an empty string, so
                                // the key stays present in logData.
                                if (TextUtils.isEmpty(advertisingId))
                                    logData.put("I_PlatformADID", new String());
                                else
                                    logData.put("I_PlatformADID", advertisingId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    LogThread.getInstance().put(runnable);
                }
            }
        }

        String result = Utils.getAdvertisingId(context, new EmailLogCallback());
        if (TextUtils.isEmpty(result)) {
            result = new String();
        }
        return result;
    }

    /**
     * Returns the ID from Utils.getAndroidID, or an empty string after logging an error when that
     * ID is null or empty, so I_UDID is always a string.
     */
    private String getAndroidId(Context context) {
        String android_id = Utils.getAndroidID(context);
        if (TextUtils.isEmpty(android_id)) {
            Log.e(TAG, "ANDROID_ID is null or empty");
            android_id = new String();
        }
        return android_id;
    }
}
