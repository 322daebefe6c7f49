/*
 * Keeps a private SharedPreferences file holding a version string and URL keys, each mapped to a
 * yyyyMMdd date. preferences is a static created lazily, so every method calls initPreferences
 * before using it. Saving a transaction first prunes every dated entry that is not from today,
 * then writes the new one. loadTransactions returns the stored date for a URL, or an empty string.
 */
package com.zalvovan.uiview.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class CommonWebViewDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.CommonWebView";
    public static final String KEY_VERSION = "ZalvovanS.CommonWebViewVersion";
    private static SharedPreferences preferences;

    /**
     * Created once from the first context passed in; later contexts are not used.
     */
    static void initPreferences(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static String getVersion(Context context) {
        if (context == null) return null;

        initPreferences(context);

        // Returns "1.0.0" when no version has been stored.
        return preferences.getString(KEY_VERSION, "1.0.0");
    }

    public static String loadTransactions(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        initPreferences(context);

        return preferences.getString(url, "");
    }

    public static void saveTransaction(Context context, JSONObject json) {
        if (context == null) return;

        if (json == null || json.length() <= 0) {
            return;
        }

        initPreferences(context);

        // Pruning runs before the write, so the new entry survives even when its date is not
        // today.
        deleteUnusedData();

        String date = json.optString("date");
        String url = json.optString("url");

        Editor edit = preferences.edit();

        // The URL is the key and its date is the value; optString turns a missing field into an
        // empty string.
        edit.putString(url, date);
        edit.commit();
    }

    public static void setVersion(Context context, String version) {
        if (context == null) return;

        initPreferences(context);

        Editor edit = preferences.edit();

        // An empty version removes the key, so getVersion falls back to its default.
        if (TextUtils.isEmpty(version)) {
            edit.remove(KEY_VERSION);
        } else {
            edit.putString(KEY_VERSION, version);
        }

        edit.commit();
    }

    /**
     * Removes every string entry except the version whose value differs from today's date
     * formatted as yyyyMMdd; values that are not strings are kept. It iterates the map returned by
     * getAll and commits each removal separately.
     */
    private static void deleteUnusedData() {
        Map<String, ?> map = preferences.getAll();
        Set<String> keys = map.keySet();
        Iterator<String> iterator = keys.iterator();

        String today = new SimpleDateFormat(
                "yyyyMMdd", Locale.getDefault()).format(new Date());

        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = map.get(key);

            if (value != null && value instanceof String && !KEY_VERSION.equals(key)) {
                if (!((String)value).equals(today)) {
                    System.out.println("Delete not use data");
                    Editor edit = preferences.edit();
                    edit.remove(key);
                    edit.commit();
                }
            }
        }
    }
}
