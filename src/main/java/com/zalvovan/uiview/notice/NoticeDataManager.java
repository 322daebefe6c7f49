/*
 * Keeps notice settings in one private SharedPreferences file: a version string, long skip counts
 * keyed by player, and "seen today" date strings keyed by notice url. Each method lazily opens the
 * shared static preferences through createPreference from the first context it gets.
 * saveTransaction first purges every String entry except the version whose value is not today's
 * date, then stores the new url-to-date pair, which loadTransactions reads back or returns "".
 */
package com.zalvovan.uiview.notice;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class NoticeDataManager {
    static final String TAG = "NoticeDataManager";
    public static final String SETTING_FILENAME = "ZalvovanS.Notice";
    public static final String KEY_SKIP_COUNT = "ZalvovanS.NoticeSkipCount";
    public static final String KEY_VERSION = "ZalvovanS.NoticeVersion";

    /**
     * Created once and cached for the process; any later context passed in is ignored.
     */
    private static SharedPreferences preferences = null;

    static void createPreference(Context context) {
        if (null == preferences)
            preferences = context.getSharedPreferences(SETTING_FILENAME,
                    Context.MODE_PRIVATE);
    }

    public static void setVersion(Context context, String version) {
        if (null == context) {
            return;
        }
        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        if (TextUtils.isEmpty(version)) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }
        // commit writes synchronously, so the value is on disk when this returns.
        editor.commit();
    }

    public static String getVersion(Context context) {
        if (null == context) {
            return null;
        }
        createPreference(context);
        // Falls back to "1.0.0.4000" when no version is stored, including after setVersion was
        // given an empty value.
        return preferences.getString(KEY_VERSION, "1.0.0.4000");
    }

    public static void setSkipCount(Context context, String playerId,
                                    long skipCount) {
        if (null == context)
            return;

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        if (TextUtils.isEmpty(playerId)) {
            // With an empty or null playerId the key becomes "ZalvovanS.NoticeSkipCount_" or
            // "..._null" and is removed rather than written.
            editor.remove(KEY_SKIP_COUNT + "_" + playerId);
        } else {
            editor.putLong(KEY_SKIP_COUNT + "_" + playerId, skipCount);
        }
        editor.commit();
    }

    public static long getSkipCount(Context context, String playerId) {
        if (null == context)
            return 0;

        createPreference(context);

        // A null playerId reads the key "ZalvovanS.NoticeSkipCount_null"; missing keys give 0.
        return preferences.getLong(KEY_SKIP_COUNT + "_" + playerId, 0);
    }

    /**
     * 금일 조회 여부 확인 값 추가.
     */
    public static void saveTransaction(Context context, JSONObject object) {
        // An empty JSON object stores nothing and does not trigger the purge.
        if (null == context || object.length() <= 0)
            return;
        createPreference(context);
        // The purge runs before the put, so the entry written now is not checked until the next
        // save.
        removeNotUse(); // 날짜가 변경되면 이전 데이터는 삭제 한다.

        String date = object.optString("date");
        String url = object.optString("url");
        SharedPreferences.Editor editor = preferences.edit();
        // optString returns "" for missing fields, so an object without "url" stores its date
        // under the key "".
        editor.putString(url, date);
        editor.commit();
    }

    /**
     * 금일 조회 여부 확인 값 목록.
     *
     * @notice 금일 보지 않기 체크 여부 값
     */
    public static String loadTransactions(Context context, String url) {
        String date = "";

        // An empty url returns "" without opening the preferences.
        if (true == TextUtils.isEmpty(url))
            return date;

        createPreference(context);
        date = preferences.getString(url, "");

        return date;
    }

    /**
     * 미사용 데이터 삭제.
     *
     * @notice 비교 데이터가 오늘 날짜가 아닐 경우 duplicated 체크 값 삭제
     */
    private static void removeNotUse() {
        Map<String, ?> datas = preferences.getAll();
        Iterator<String> it = datas.keySet().iterator();

        SimpleDateFormat SimpleDateFormat = new SimpleDateFormat("yyyyMMdd",
                Locale.getDefault());
        Date date = new Date();
        // Today is formatted as eight digits, year then month then day, in the default locale;
        // stored dates must use the same form to survive the purge.
        String systemTime = SimpleDateFormat.format(date);

        while (true == it.hasNext()) {
            String key = it.next();

            Object obj = datas.get(key);
            // Only String values are checked; the skip counts are longs and the version string is
            // always kept.
            if (null == obj || !(obj instanceof String) || KEY_VERSION.equals(key))
                continue;

            String saveDate = (String) obj;
            // Any stored date other than today is removed. For example, a url saved on an earlier
            // day is deleted at the first save on a later day, and each removal is committed on
            // its own.
            if (false == saveDate.equals(systemTime)) {
                System.out.println("Delete not use data");
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(key);
                editor.commit();
            }
        }
    }
}
