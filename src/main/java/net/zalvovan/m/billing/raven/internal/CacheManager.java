/*
 * Caches SKU lists as JSON in the per-game preferences, with an optional revision number.
 * saveSkuList wraps the array in an object under "list", and getSkuArray unwraps it for
 * loadSkuList and isSkuList. A language of "ALL" in any case selects keys starting
 * "skulist_signIn"; any other language selects "skulist".
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager {
    private static SharedPreferences getPreferences(Context context, String gameCode) {
        return PreferencesManager.create(context, gameCode);
    }

    /**
     * Looks only under "skulist_" + key, never the signIn keys, and returns true even for a stored
     * empty array.
     */
    public static  boolean isSkuList(Context context, String key, String gameCode) {
        JSONArray skus = getSkuArray(context, "skulist_" + key, gameCode);
        return skus != null;
    }

    /**
     * Returns an empty list when nothing is stored, and null when a stored element is not a JSON
     * object. The language must not be null.
     */
    public static List<IAPSku> loadSkuList(Context context, String skuPrefix, String gameCode, String language) {
        try {
            List<IAPSku> skuList = new ArrayList<IAPSku>();

            JSONArray skuArray = getSkuArray(context,
                    (language.equalsIgnoreCase("ALL") ? "skulist_signIn" : "skulist") + "_" + skuPrefix, gameCode);
            if(skuArray != null) {
                for (int i = 0; i < skuArray.length(); i++) {
                    JSONObject jsonObj = skuArray.getJSONObject(i);
                    skuList.add(new IAPSku(jsonObj));
                }
            }

            return skuList;
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The revision key holds the language text itself: language "en" and key "gems" read
     * "skulist_revision_en_gems". Missing values and bad arguments give 0.
     */
    public static long loadSkuListRevision(Context context, String key, String gameCode, String language) {
        if (context == null || TextUtils.isEmpty(gameCode) || TextUtils.isEmpty(language)) {
            return 0;
        }
        SharedPreferences preferences = getPreferences(context, gameCode);
        return preferences.getLong("skulist_revision_" + language + "_" + key, 0);
    }

    public static void removeRevision(Context context, String key, String gameCode, String language) {
        if (context == null || TextUtils.isEmpty(gameCode) || TextUtils.isEmpty(language)) {
            return;
        }
        SharedPreferences preferences = getPreferences(context, gameCode);
        if (preferences.contains("skulist_revision_" + language + "_" + key)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("skulist_revision_" + language + "_" + key);
            editor.commit();
        }
    }

    /**
     * If the JSON does not parse, nothing is written. Language "all" with skuPrefix "gems" stores
     * the list at "skulist_signIn_gems" and the revision at "skulist_revision_all_gems". For other
     * languages the list key has no language in it, so those languages share one list but each
     * keeps its own revision.
     */
    public static void saveSkuList(Context context, String skuPrefix, String gameCode, String language, String json, long revision) {
        if (context == null || TextUtils.isEmpty(gameCode) || TextUtils.isEmpty(language)) {
            return;
        }
        JSONObject jsonObj = new JSONObject();
        try {
            JSONArray skuArray = new JSONArray(json);
            jsonObj.put("list", skuArray);
        } catch(JSONException ex)   {
            ex.printStackTrace();
            return;
        }
        String prefix = language.equalsIgnoreCase("ALL") ? "skulist_signIn" : "skulist";

        SharedPreferences preferences = getPreferences(context, gameCode);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(prefix + "_" + skuPrefix, jsonObj.toString());

        // A revision of 0 is not written, so any revision saved earlier stays.
        if (revision != 0) {
            editor.putLong("skulist_revision_" + language + "_" + skuPrefix, revision);
        } else {
            Log.d("CacheManager", "iapUseRevision is false. revision is not saved.");
        }
        editor.commit();
    }

    private static JSONArray getSkuArray(Context context, String key, String gameCode) {
        String str;
        // The lock covers only the read; parsing runs outside it.
        synchronized (CacheManager.class) {
            SharedPreferences preferences = getPreferences(context, gameCode);
            str = preferences.getString(key, "");
        }
        // A missing or empty string gives null, the same as unparseable JSON.
        if (str.length() == 0)
            return null;

        try {
            JSONObject jsonObj = new JSONObject(str);
            return jsonObj.getJSONArray("list");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
