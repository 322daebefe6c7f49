/*
 * Static store for game guide settings, kept in one private SharedPreferences file held in a
 * lazily created static field. It holds a string version that defaults to 1.0.0, the guide's
 * numeric version and locale, and a date for each transaction URL. The Context-taking methods
 * create the preferences on first use. The guide version and locale accessors do not, so one of
 * those methods must have run first. Saving a transaction first prunes String entries that are not
 * dated today.
 */
package com.zalvovan.uiview.gameguide;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.zalvovan.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class GameGuideDataManager {

    static final String TAG = "GameGuideDataManager";

    public static final String SETTING_FILENAME = "ZalvovanS.GameGuide";
    public static final String KEY_VERSION = "ZalvovanS.GameGuideVersion";
    public static final String KEY_GAMEGUIDE_VERSION = "GameGuide.Version";
    public static final String KEY_GAMEGUIDE_LOCALE = "GameGuide.Locale";

    /**
     * Created once by createPreference from the first Context passed in, then reused.
     */
    private static SharedPreferences preferences;

    /**
     * A null or empty version removes the key, so getVersion then falls back to 1.0.0. commit
     * writes synchronously.
     */
    public static void setVersion(Context context, String version) {
        if(context == null) {
            return;
        }

        createPreference(context);
        Editor editor = preferences.edit();
        if(TextUtils.isEmpty(version)) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }
        editor.commit();
    }

    public static String getVersion(Context context) {
        if(context == null) {
            return null;
        }

        createPreference(context);
        String version = preferences.getString(KEY_VERSION, "1.0.0");
        return version;
    }

    /**
     * Stores the entry's date under its url as the key, after pruning stale entries. A null
     * context or an empty JSON object stores nothing, and missing fields are stored as empty
     * strings by optString.
     */
    public static void saveTransaction(Context context, JSONObject data) {
        if(context == null || data.length() <= 0) {
            return;
        }

        createPreference(context);
        removeNotUse();

        String date = data.optString("date");
        String url = data.optString("url");

        Editor editor = preferences.edit();
        editor.putString(url, date);
        editor.commit();
    }

    /**
     * Returns the date saved for url, or an empty string when url is empty or nothing was saved
     * for it.
     */
    public static String loadTransactions(Context context, String url) {
        String date = "";

        if(true == TextUtils.isEmpty(url)) {
            return date;
        }

        createPreference(context);
        date = preferences.getString(url, "");

        return date;
    }

    /**
     * Removes every String preference whose value is not today's yyyyMMdd date, except the
     * KEY_VERSION and guide locale settings.
     */
    private static void removeNotUse() {
        // Only String values are inspected, so the long guide version is never pruned here. For
        // example, an entry saved yesterday holds yesterday's yyyyMMdd string and is removed,
        // while one saved today matches strNow and stays.
        Map<String, ?> prefsMap = preferences.getAll();
        Iterator<String> iterator = prefsMap.keySet().iterator();

        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date date = new Date();
        String strNow = sdfNow.format(date);

        while(true == iterator.hasNext()) {
            String key = iterator.next();
            Object value = prefsMap.get(key);
            if(value != null) {
                if(value instanceof String && !KEY_VERSION.equals(key) && !KEY_GAMEGUIDE_LOCALE.equals(key)) {
                    String saveDate = (String) value;
                    if(!saveDate.equals(strNow)) {
                        System.out.println("Delete not use data");
                        Editor editor = preferences.edit();
                        editor.remove(key);
                        editor.commit();
                    }
                }
            }
        }
    }

    /**
     * Not synchronized; the Context from the first call is the one that opens the file.
     */
    static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * Returns 0 when no guide version has been stored.
     */
    public static long getGameGuideVersion() {
        long version = preferences.getLong(KEY_GAMEGUIDE_VERSION, 0L);
        Log.d(TAG, "gameGuide Version: " + version);
        return version;
    }

    public static void setGameGuideVersion(long version) {
        Editor editor = preferences.edit();
        editor.putLong(KEY_GAMEGUIDE_VERSION, version);
        editor.commit();
    }

    /**
     * Returns null until a locale has been stored.
     */
    public static String getGameGuideLocale() {
        String locale = preferences.getString(KEY_GAMEGUIDE_LOCALE, null);
        Log.d(TAG, "gameGuide Locale: " + locale);
        return locale;
    }

    public static void setGameGuideLocale(String locale) {
        Editor editor = preferences.edit();
        editor.putString(KEY_GAMEGUIDE_LOCALE, locale);
        editor.commit();
    }
}
