/*
 * Reads logging settings from the values held by SessionImpl, turning them into URLs, per-version
 * strings, a stored-log limit and on/off switches. The per-category checks call loadLogLists,
 * which parses two comma-separated category lists into static sets on first use. Those sets then
 * decide which type-subtype categories count as diet logs. No result is cached except the two
 * category lists.
 */
package com.zalvovan.log.impl;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.zalvovan.core.SessionImpl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class LogConfiguration {
    /**
     * Each set is filled at most once by loadLogLists and never cleared; an empty set makes the
     * matching default set apply instead.
     */
    private static Set<String> enabledGameLogs = new HashSet();
    private static Set<String> enabledPlatformLogs = new HashSet();
    private static final Set<String> defaultGameLogSet = new HashSet(Arrays.asList("1-2"));
    private static final Set<String> defaultPlatformLogSet = new HashSet(Arrays.asList("1-2"));
    private static boolean listsLoaded = false;

    /**
     * A missing or empty session value becomes "" rather than null, so callers always get a string
     * for any version number.
     */
    public static String getIV(int version) {
        String iv = SessionImpl.getInstance().getUrl("IV_" + version);
        return !TextUtils.isEmpty(iv) ? iv : "";
    }

    public static String getKey(int version) {
        String key = SessionImpl.getInstance().getUrl("KEY_" + version);
        return !TextUtils.isEmpty(key) ? key : "";
    }

    /**
     * Returns null both when the value is absent and when URLUtil rejects it, so callers need only
     * one null check.
     */
    public static String getLogContextUrl() {
        String url = SessionImpl.getInstance().getUrl("logContextUrl");
        return TextUtils.isEmpty(url) ? null : (URLUtil.isValidUrl(url) ? url : null);
    }

    public static String getLogUrl() {
        String url = SessionImpl.getInstance().getUrl("secureLogUrl");
        return TextUtils.isEmpty(url) ? null : (URLUtil.isValidUrl(url) ? url : null);
    }

    /**
     * Examples: "3" gives 150, "1000" gives 50000, "1001" is capped at 50000, "0" or "-5" give 50,
     * and a missing or non-numeric value falls through to 50000.
     */
    public static int getSaveLogMaxSize() {
        String maxSizeString = SessionImpl.getInstance().getUrl("saveLogMaxSize");
        if(!TextUtils.isEmpty(maxSizeString)) {
            try {
                int maxSize = Integer.parseInt(maxSizeString);
                if(maxSize < 1) {
                    return 50;
                }
                // The configured value is in units of 50 logs, capped at 1000 units
                return maxSize > 1000 ? 50000 : maxSize * 50;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return 50000;
    }

    /**
     * Runs its parsing once per process: listsLoaded is set even when both values are empty, so
     * values that arrive later in the session are not read.
     */
    private static void loadLogLists() {
        if(!listsLoaded) {
            String gameLogs = SessionImpl.getInstance().getUrl("originGameLog");
            if(!TextUtils.isEmpty(gameLogs)) {
                // Entries are not trimmed, so "1-2, 3-4" stores " 3-4", which never matches a
                // category built as "3-4".
                String[] components = gameLogs.split(",");
                for (int i = 0; i < components.length; i++) {
                    enabledGameLogs.add(components[i]);
                }
            }

            String platformLogs = SessionImpl.getInstance().getUrl("originPlatformLog");
            if(!TextUtils.isEmpty(platformLogs)) {
                String[] components = platformLogs.split(",");
                for (int i = 0; i < components.length; i++) {
                    enabledPlatformLogs.add(components[i]);
                }
            }

            listsLoaded = true;
        }
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any case, and false for null.
     */
    static boolean isMidEnabled() {
        String mid = SessionImpl.getInstance().getUrl("mid");
        return Boolean.parseBoolean(mid);
    }

    public static boolean isDietGameLog() {
        // The country value wins whenever it is non-empty, even when it reads "false"; only an
        // empty country value falls back to the general key, and false is the default.
        String isUseDietLog = SessionImpl.getInstance().getUrl("useDietGameLogInCountry");
        return !TextUtils.isEmpty(isUseDietLog) ? Boolean.parseBoolean(isUseDietLog) :
                (!TextUtils.isEmpty(isUseDietLog = SessionImpl.getInstance().getUrl("useDietGameLog"))
                ? Boolean.parseBoolean(isUseDietLog) : false);
    }

    public static boolean isDietPlatformLog() {
        String isUseDietLog = SessionImpl.getInstance().getUrl("useDietPlatformLogInCountry");
        return !TextUtils.isEmpty(isUseDietLog) ? Boolean.parseBoolean(isUseDietLog) :
                (!TextUtils.isEmpty(isUseDietLog = SessionImpl.getInstance().getUrl("useDietPlatformLog"))
                ? Boolean.parseBoolean(isUseDietLog) : false);
    }


    public static boolean isDietGameLog(int type, int subtype) {
        if (isDietGameLog()) {
            loadLogLists();
            // For example, type 3 and subtype 4 give "3-4". The result is true when that category
            // is not in the active list.
            String category = type + "-" + subtype;
            // An empty loaded list does not mean nothing is enabled; the built-in default set is
            // used instead.
            if (enabledGameLogs.isEmpty()) {
                return !defaultGameLogSet.contains(category);
            } else {
                return !enabledGameLogs.contains(category);
            }
        }

        return false;
    }

    public static boolean isDietPlatformLog(int type, int subType) {
        if (isDietPlatformLog()) {
            loadLogLists();
            String category = type + "-" + subType;
            if (enabledPlatformLogs.isEmpty()) {
                return !defaultPlatformLogSet.contains(category);
            } else {
                return !enabledPlatformLogs.contains(category);
            }
        }

        return false;
    }

    public static int getSendLogCount() {
        return 50;
    }

    public static int getRemoveLogSize() {
        return 1000;
    }
}
