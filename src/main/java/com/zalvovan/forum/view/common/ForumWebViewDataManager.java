/*
 * Keeps WebView data in a private SharedPreferences file: a version string, plus entries that map
 * a URL to a saved date string. The preferences object is created lazily and cached in a static
 * field, so each method first passes a Context to createPreference. Saving an entry prunes old
 * ones first, so every string entry except the version survives only while its value equals
 * today's date.
 */
package com.zalvovan.forum.view.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ForumWebViewDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.ForumWebView";
    public static final String KEY_VERSION = "ZalvovanS.ForumWebViewVersion";

    static final String TAG = "ForumWebViewDataManager";
    private static SharedPreferences preferences;

    /**
     * Creates the preferences only once; later calls reuse the cached object whatever Context they
     * pass.
     */
    static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    //버젼 정보 저장
    public static void setVersion(Context context, String version) {
        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor edit = preferences.edit();

        // A null or empty version removes the key, so getVersion then returns the default "1.0.0".
        if (TextUtils.isEmpty(version)) {
            edit.remove(KEY_VERSION);
        } else {
            edit.putString(KEY_VERSION, version);
        }

        edit.commit();
    }

    //버젼 정보 얻기
    public static String getVersion(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);

        return preferences.getString(KEY_VERSION, "1.0.0");
    }

    //오늘 안 보기 데이터 저장
    public static void saveTransaction(Context context, JSONObject data) {
        if (context == null || data.length() <= 0) {
            return;
        }

        createPreference(context);

        // Pruning runs before the new entry is written, so the entry just saved is not checked in
        // this pass.
        removeNotUse();

        String date = data.optString("date");
        String webViewUrl = data.optString("url");

        SharedPreferences.Editor editor = preferences.edit();
        // The url field becomes the key and the date field the value.
        editor.putString(webViewUrl, date);

        editor.commit();
    }

    //오늘 안 보기 데이터 로드
    public static String loadTransactions(Context context, String url) {
        if (true == TextUtils.isEmpty(url)) {
            return "";
        }

        createPreference(context);

        // Returns "" when nothing is stored for the URL.
        return preferences.getString(url, "");
    }

    private static void removeNotUse() {
        Map<String, ?> all = preferences.getAll();
        Iterator<String> iterator = all.keySet().iterator();

        // Today's date is formatted as yyyyMMdd in the default locale, so an entry whose value was
        // written as yesterday's yyyyMMdd string is removed.
        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date time = new Date();
        String time1 = sdfNow.format(time);
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Object value = all.get(key);
            if (value != null && value instanceof String && !KEY_VERSION.equals(key)) {
                String saveDate = (String) value;
                if (!saveDate.equals(time1)) {
                    System.out.println("Delete not use data");
                    // Each removal is committed on its own as it is found.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove(key);
                    editor.commit();
                }
            }
        }
    }

    public static String getCommonWebViewVersion(Context context) {
        if (context == null) {
            return null;
        } else {
            // Reads a separate preferences file and returns "" when no version is stored there.
            SharedPreferences pref = context.getSharedPreferences("ZalvovanS.CommonWebView", Context.MODE_PRIVATE);
            return pref.getString("ZalvovanS.CommonWebViewVersion", "");
        }
    }
}
