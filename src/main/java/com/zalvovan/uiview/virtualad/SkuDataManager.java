/*
 * Hands work to another app and reads back what it stored. setSkuList fires a view intent whose
 * URI carries the store, game and player values plus every entry of the NetworkExtensionCache.
 * getSkuList and getDisplayAmount read a JSON string kept in the default shared preferences under
 * KEY, and the URI's storedKey parameter names that same key. All three paths need a non-null
 * context; without one they log an error and do nothing or return null.
 */
package com.zalvovan.uiview.virtualad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.zalvovan.Log;
import com.zalvovan.cache.NetworkExtensionCache;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDataManager {
    private final static String TAG = SkuDataManager.class.getName();

    /**
     * Public and non-final, so reassigning it changes both the key read by getSkuList and the
     * storedKey value sent with later requests.
     */
    public static String KEY = "NMSkuList";
    Context context = null;

    public SkuDataManager(Context context){
        this.context = context;
    }

    public void setSkuList(String storeType, String gameCode, String playerId){
        Uri uri = createSkuListUri(storeType, gameCode, playerId);
        deepLink(uri);
    }

    /**
     * Reads the stored list as a JSON object keyed by product id; a parse failure is printed and
     * null is returned.
     */
    public String getDisplayAmount(String productId){
        String skuList = null;
        String amount = null;

        if(context == null){
            Log.e(TAG, "getDisplayAmount: context is null");
        }
        else {
            skuList = getSkuList();
            try {
                // If nothing is stored yet, skuList is null and parsing is skipped,
                // so the method returns null. A missing productId yields "" from optString, not
                // null.
                if(skuList != null) {
                    JSONObject codes = new JSONObject(skuList);
                    amount = codes.optString(productId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return amount;
    }

    public String getSkuList(){
        String skuList = null;

        if(context == null){
            Log.e(TAG, "getSkuList: context is null");
        }
        else{
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Returns null when the key has never been written.
            skuList = sharedPreferences.getString(KEY, null);
        }

        return skuList;
    }

    private void deepLink(Uri uri) {
        if(context == null){
            Log.e(TAG, "deepLink: " + uri.toString() + "context is null");
        }
        else {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Needed when an activity is started from a context that may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(uri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
            }
        }
    }

    private Uri createSkuListUri(String storeType, String gameCode, String playerId){
        Uri.Builder builder = new Uri.Builder();
        // The scheme depends on the game code: game code "abc" gives "nmiapabc", so only a handler
        // registered for that game's scheme receives the request.
        builder.scheme(getIAPScheme(gameCode));
        builder.authority("skulist");

        builder.appendQueryParameter("storeType", storeType);
        builder.appendQueryParameter("gameCode", gameCode);
        builder.appendQueryParameter("playerId", playerId);
        builder.appendQueryParameter("storedKey", KEY);

        // Cache entries are appended after the fixed parameters; a cache key equal to one of those
        // names adds a second value under that name rather than replacing the first.
        Set<String> storedKeys = NetworkExtensionCache.getInstance().keySet();
        if(storedKeys != null) {
            for (String key : storedKeys) {
                String value = NetworkExtensionCache.getInstance().get(key);
                builder.appendQueryParameter(key, value);
            }
        }

        Uri uri = builder.build();
        Log.i(TAG, uri.toString());

        return uri;
    }

    private String getIAPScheme(String gameCode) {
        return "nmiap"+gameCode;
    }

}
