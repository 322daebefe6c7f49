/*
 * Persists promotion state in one private SharedPreferences file and keeps HTML strings as files
 * in the app's internal files directory. Every preference accessor first calls createPreference,
 * which caches the file in a static field, so all later methods work on that one shared instance.
 * Popup open records are stored with the promotion URL as key and a date string as value, and
 * saveTransaction prunes entries not dated today before it writes. Per-player values (skip count,
 * open history, end date) use the key constant plus "_" plus the player id. Two readers look into
 * other preference files that this class does not write.
 */
package com.zalvovan.uiview.v2.promotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class PromotionDataManager {
    /**
     * Name of the preferences file that every method calling createPreference reads and writes.
     */
    public static final String SETTING_FILENAME = "Promotion";

    /**
     * Per-player keys are built as constant + "_" + playerId, so player "p1" gives
     * "ZalvovanS.PromotionSkipCount_p1". The open-history and end-date prefixes must match the
     * startsWith checks in removeNotUse, or those entries get pruned.
     */
    public static final String KEY_SKIP_COUNT = "ZalvovanS.PromotionSkipCount";
    public static final String KEY_VERSION = "ZalvovanS.PromotionVersion";
    public static final String KEY_OPEN_HISTORY = "Promotion_open_history";
    public static final String KEY_END_DATE = "Promotion_end_date";

    /**
     * Created lazily from the first context passed in, then reused for the life of the process.
     */
    private static SharedPreferences preferences = null;

    private static void createPreference(Context context) {
        // Only the first call creates the instance, so later contexts are ignored.
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    // 팝업창 오픈한 정보 저장
    public static void saveTransaction(Context context, JSONObject data) {
        // An empty JSON object stores nothing and also skips the pruning step.
        if (context == null || data.length() <= 0)
            return;

        createPreference(context);
        // Pruning runs before the put, so entries from earlier days are removed but the entry
        // written here survives.
        removeNotUse();
        String key = data.optString("date");
        String url = data.optString("promotionUrl");
        SharedPreferences.Editor edit = preferences.edit();
        // The URL is the key, so reopening the same promotion overwrites its earlier date. If the
        // "date" value is not today's date in yyyyMMdd form, the next save deletes it.
        edit.putString(url, key);
        edit.commit();
    }

    // 팝업창 오픈한 정보 반환
    public static String loadTransactions(Context context, String url) {
        // Pruning happens only on save, so this can still return an older date until
        // saveTransaction runs again. "" means the URL was never recorded or was already pruned.
        if(true == TextUtils.isEmpty(url))
            return "";

        createPreference(context);
        return preferences.getString(url, "");
    }

    /**
     * Deletes every String-valued preference whose value is not today's date as "yyyyMMdd" in the
     * default locale. The version, open-history and end-date entries are kept, as are the long
     * skip counts.
     */
    private static void removeNotUse() {
        Map<String, ?> allData = preferences.getAll();
        Iterator<String> keys = allData.keySet().iterator();

        // Today's date comes from the device clock and the default locale, so the comparison rolls
        // over at local midnight.
        SimpleDateFormat CurDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date time = new Date();
        String time1 = CurDateFormat.format(time);
        while (keys.hasNext()) {
            String key = keys.next();
            Object data = allData.get(key);
            if (data != null && data instanceof String && !key.equals(KEY_VERSION)
                    && !key.startsWith(KEY_OPEN_HISTORY + "_") && !key.startsWith(KEY_END_DATE + "_")) {
                String saveDataDate = (String)data;
                if (!saveDataDate.equals(time1)) {
                    System.out.println("Delete not use data");
                    // Each non-matching entry is removed with its own editor and commit.
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.remove(key);
                    edit.commit();
                }
            }
        }
    }

    /**
     * Writes the string into the app's internal files directory, replacing any file of that name.
     * The text is encoded with the platform default charset, the same one getFileData uses to
     * decode. Failures are printed and swallowed, so the caller is not told.
     */
    public static void insertHtmlToDB(Context context, String fileName, String fileData) {
        try {
            File file = new File(context.getFilesDir(), fileName);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(fileData.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file does not exist or reading throws. Otherwise it returns the
     * contents decoded with the platform default charset.
     */
    public static String getFileData(Context context, String fileName) {
        String html = null;
        File file = new File(context.getFilesDir(), fileName);
        if (file != null && file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                int filesize = (int) file.length();
                // The buffer is sized from file.length() and filled by a single read call.
                byte[] buffer = new byte[filesize];
                fis.read(buffer);
                fis.close();
                html = new String(buffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return html;
    }

    public static void setVersion(Context context, String version) {
        if (context == null)
            return;

        createPreference(context);
        SharedPreferences.Editor edit = preferences.edit();
        // An empty or null version removes the key, so getVersion then falls back to "1.0.0".
        if (TextUtils.isEmpty(version)) {
            edit.remove(KEY_VERSION);
        } else {
            edit.putString(KEY_VERSION, version);
        }
        edit.commit();
    }

    public static String getVersion(Context context) {
        if (context == null)
            return null;

        createPreference(context);

        String version = preferences.getString(KEY_VERSION, "1.0.0");

        return version;
    }

    public static void setSkipCount(Context context, String playerId, long value) {
        if (context == null)
            return;

        createPreference(context);
        SharedPreferences.Editor edit = preferences.edit();
        // With an empty player id the key is just the constant plus "_", and that key is removed
        // instead of written.
        if (TextUtils.isEmpty(playerId)) {
            edit.remove(KEY_SKIP_COUNT + "_" + playerId);
        } else {
            edit.putLong(KEY_SKIP_COUNT + "_" + playerId, value);
        }

        edit.commit();
    }

    public static long getSkipCount(Context context, String playerId) {
        if (context == null) {
            return 0;
        }

        createPreference(context);
        // Returns 0 when no count was stored for this player.
        return preferences.getLong(KEY_SKIP_COUNT + "_" + playerId, 0);
    }

    public static String getSkuList(Context context) {
        if (context == null) {
            return null;
        }

        // Reads a separate preferences file that this class never writes, and returns null if no
        // list is stored there.
        SharedPreferences prefs = context.getSharedPreferences("ZalvovanS.IAP", Context.MODE_PRIVATE);
        return prefs.getString("NM_IAP_SKU_LIST", null);
    }

    public static String getCommonWebViewVersion(Context context) {
        if (context == null) {
            return null;
        }

        SharedPreferences prefs = context.getSharedPreferences("ZalvovanS.CommonWebView", Context.MODE_PRIVATE);
        // Also a separate preferences file, returning "" when the version is unset.
        return prefs.getString("ZalvovanS.CommonWebViewVersion", "");
    }

    public static void setOpenHistory(Context context, String playerId, String value) {
        if (context == null)
            return;

        createPreference(context);
        SharedPreferences.Editor edit = preferences.edit();
        if (TextUtils.isEmpty(playerId)) {
            // Same rule as setSkipCount: an empty player id removes the bare prefix key.
            edit.remove(KEY_OPEN_HISTORY + "_" + playerId);
        } else {
            edit.putString(KEY_OPEN_HISTORY + "_" + playerId, value);
        }

        edit.commit();
    }

    public static String getOpenHistory(Context context, String playerId) {
        if (context == null) {
            return null;
        }

        createPreference(context);
        // Returns the text "{}" when nothing is stored, which parses as an empty JSON object.
        return preferences.getString(KEY_OPEN_HISTORY + "_" + playerId, "{}");
    }

    public static void setEndDate(Context context, String playerId, String value) {
        if (context == null)
            return;

        createPreference(context);
        SharedPreferences.Editor edit = preferences.edit();
        if (TextUtils.isEmpty(playerId)) {
            edit.remove(KEY_END_DATE + "_" + playerId);
        } else {
            edit.putString(KEY_END_DATE + "_" + playerId, value);
        }

        edit.commit();
    }

    public static String getEndDate(Context context, String playerId) {
        if (context == null) {
            return null;
        }

        createPreference(context);
        // Shares the "{}" default with getOpenHistory when no end date is stored.
        return preferences.getString(KEY_END_DATE + "_" + playerId, "{}");
    }
}
