/*
 * Keeps a version string and two running log counters in a private SharedPreferences file. The
 * preferences object is opened once from the first non-null Context and cached in a static field.
 * The add methods read, increment and write under the shared lock, and clearLogCount reads and
 * resets under that same lock. So within this class no increment can fall between a snapshot and
 * its reset. Every method returns early or empty when the context is null.
 */
package com.zalvovan.log.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class LogDataManager {
    public static final String KEY_VERSION = "ZalvovanS.LogVersion";
    public static final String KEY_PLATFORMLOG_COUNT = "ZalvovanS.PlatformLogCount";
    public static final String KEY_GAMELOG_COUNT = "ZalvovanS.GameLogCount";
    public static final String SETTING_FILENAME = "ZalvovanS.Log";
    /**
     * Guards the counter read-modify-write sequences so that two add calls cannot both read the
     * same old value.
     */
    final static Object lock = new Object();

    private static SharedPreferences prefs;

    /**
     * Mode 0 is Context.MODE_PRIVATE. Later calls ignore their context once prefs is set.
     */
    static void initPrefs(Context context) {
        if(prefs == null) {
            prefs = context.getSharedPreferences(SETTING_FILENAME, 0);
        }
    }

    public static String getVersion(Context context) {
        if(context == null) {
            return null;
        }

        initPrefs(context);
        return prefs.getString(KEY_VERSION, "1.0.0");
    }

    public static void setVersion(Context context, String version) {
        if(context == null) {
            return;
        }

        initPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        // A null or empty version removes the key, so getVersion returns "1.0.0" afterwards.
        if(TextUtils.isEmpty(version)) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }
        editor.commit();
    }

    public static void addGameLogCount(Context context) {
        if(context == null) {
            return;
        }

        synchronized(lock) {
            initPrefs(context);

            int count = prefs.getInt(KEY_GAMELOG_COUNT, 0);
            SharedPreferences.Editor editor = prefs.edit();
            // commit writes synchronously before the lock is released, so the next reader sees the
            // new count.
            editor.putInt(KEY_GAMELOG_COUNT, count + 1);
            editor.commit();
        }
    }

    public static void addPlatformLogCount(Context context) {
        if(context == null) {
            return;
        }

        synchronized(lock) {
            initPrefs(context);

            int count = prefs.getInt(KEY_PLATFORMLOG_COUNT, 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(KEY_PLATFORMLOG_COUNT, count + 1);
            editor.commit();
        }
    }

    /**
     * Returns the counts as they were just before removal under "gameLogCount" and
     * "platformLogCount". Removing the keys makes later reads return 0. A null context gives an
     * empty map, not zeros.
     */
    public static Map<String, Integer> clearLogCount(Context context) {
        Map<String, Integer> logCount = new HashMap<>();
        if(context == null) {
            return logCount;
        }

        synchronized(lock) {
            initPrefs(context);

            int gameLogCount = prefs.getInt(KEY_GAMELOG_COUNT, 0);
            int platformLogCount = prefs.getInt(KEY_PLATFORMLOG_COUNT, 0);

            logCount.put("gameLogCount", gameLogCount);
            logCount.put("platformLogCount", platformLogCount);

            SharedPreferences.Editor editor = prefs.edit();

            editor.remove(KEY_GAMELOG_COUNT);
            editor.remove(KEY_PLATFORMLOG_COUNT);

            editor.commit();

            return logCount;
        }
    }

    /**
     * Same keys as clearLogCount, but leaves the stored counts unchanged; missing counts read as
     * 0.
     */
    public static Map<String, Integer> getLogCount(Context context) {
        Map<String, Integer> logCount = new HashMap<>();

        if(context == null) {
            return logCount;
        }

        synchronized(lock) {
            initPrefs(context);

            logCount.put("gameLogCount", prefs.getInt(KEY_GAMELOG_COUNT, 0));
            logCount.put("platformLogCount", prefs.getInt(KEY_PLATFORMLOG_COUNT, 0));

            return logCount;
        }
    }
}
