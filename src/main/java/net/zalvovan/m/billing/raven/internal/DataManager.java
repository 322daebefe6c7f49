/*
 * Keeps billing state in one preferences file named "Preference". It holds pending in-app
 * purchases as a JSON object from token to transaction id, the stored transactions as a JSON
 * array, and per-player maps of excluded subscriptions and per-player subscription status arrays.
 * Each method except loadSubscriptionStatus points the shared static field at the preferences for
 * its context before use. Transactions and excluded subscriptions are written with commit, which
 * is synchronous; the others use apply, which writes in the background.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
    /**
     * Shared by every method and replaced on most calls, so it always reflects the last context
     * given.
     */
    private static SharedPreferences preferences = null;

    private static void initPreferences(Context context) {
        preferences = PreferencesManager
                .create(context, "Preference");
    }

    /**
     * Reads the whole map, adds or replaces the entry for this token, and writes it all back. If
     * the stored JSON does not parse, nothing is written.
     */
    public static void addInappPendingPurchase(Context context, Purchase purchase) {
        if (context == null) return;
        if (purchase == null) return;
        initPreferences(context);
        JSONObject pendingPurchases = loadPendingPurchases(context);
        if (pendingPurchases != null) {
            try {
                pendingPurchases.put(purchase.getToken(), purchase.getTransactionId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            preferences.edit().putString("pendingPurchases", pendingPurchases.toString()).apply();
        }
    }

    private static JSONObject loadPendingPurchases(Context context) {
        if (context == null) return null;
        initPreferences(context);
        // The "{}" default makes an empty store give an empty object; null comes only from
        // unparseable JSON.
        String pendingPurchaseJsonString = preferences.getString("pendingPurchases", "{}");
        try {
            return new JSONObject(pendingPurchaseJsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 0 for an unknown token, bad arguments or an unreadable store, so 0 covers every kind
     * of miss.
     */
    public static long findInappPendingPurchase(Context context, String purchaseToken) {
        if (context == null) return 0;
        if (TextUtils.isEmpty(purchaseToken)) return 0;
        initPreferences(context);
        JSONObject pendingPurchases = loadPendingPurchases(context);
        if (pendingPurchases != null) {
            return pendingPurchases.optLong(purchaseToken, 0);
        }
        return 0;
    }

    /**
     * The key spelling "excludeSubsriptions_" must match the save and remove methods. Returns null
     * when nothing is stored; a stored string that does not parse gives an empty map.
     */
    public static Map<String, Purchase> loadExcludeSubscriptions(Context context, String playerId) {
        if (context == null) return null;
        initPreferences(context);

        String key = "excludeSubsriptions_" + playerId;
        String jsonStr = preferences.getString(key, "");
        if (!TextUtils.isEmpty(jsonStr)) {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Map<String, Purchase> excludeSubscriptions = new HashMap<String, Purchase>();
            for (Iterator<String> iter = jsonObj.keys(); iter.hasNext(); ) {
                key = iter.next();
                if (!TextUtils.isEmpty(key)) {
                    try {
                        // getString gives the nested object's JSON text, which is parsed back into
                        // a PurchaseImpl; an entry that fails is skipped.
                        excludeSubscriptions.put(key, new PurchaseImpl(new JSONObject(jsonObj.getString(key))));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return excludeSubscriptions;
        }
        return null;
    }

    public static List<JSONObject> loadSubscriptionStatus(Context context, String playerId) {
        if (context == null) return null;
        if (TextUtils.isEmpty(playerId)) return null;
        // Unlike the other methods, this one keeps whatever preferences were set last if the field
        // is already set.
        if (preferences == null) {
            initPreferences(context);
        }
        String key = "subscriptionStatus_" + playerId;
        String jsonString = preferences.getString(key, "");
        if (TextUtils.isEmpty(jsonString)) return null;
        List<JSONObject> jsonObjectList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            // Elements that are not objects are skipped. If the array itself does not parse, an
            // empty list is returned.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null) {
                    jsonObjectList.add(jsonObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObjectList;
    }

    /**
     * Returns null when nothing is stored or when any element fails to parse, so one bad entry
     * drops the whole list.
     */
    public static List<Purchase> loadTransactions(Context context) {
        String str;
        synchronized (DataManager.class) {
            initPreferences(context);
            str = preferences.getString("transactions", "");
        }

        if (str.length() == 0)
            return null;

        try {
            List<Purchase> purchaseList = new ArrayList<Purchase>();
            JSONArray jsonArray = new JSONArray(str);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                purchaseList.add(new PurchaseImpl(jsonObj));
            }

            return purchaseList;
        } catch (JSONException e) {
            return null;
        }
    }

    public static void removeExcludeSubscription(Context context, String playerId, String productId) {
        if (context != null && !TextUtils.isEmpty(productId) && !TextUtils.isEmpty(playerId)) {
            initPreferences(context);
            String key = "excludeSubsriptions_" + playerId;
            String productJsonString = preferences.getString(key, "");

            JSONObject jsonObj = new JSONObject();
            if (productJsonString.length() > 0) {
                try {
                    jsonObj = new JSONObject(productJsonString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Removes every entry whose "productId" matches, whatever its key. Keys are gathered
            // first and removed after the loop, so the key iterator is not disturbed. The map is
            // written back even when nothing matched.
            Iterator<String> iter = jsonObj.keys();
            List<String> removeKeys = new ArrayList<String>();
            while (iter.hasNext()) {
                key = iter.next();
                try {
                    Object obj = jsonObj.get(key);
                    if (obj instanceof JSONObject) {
                        JSONObject json = jsonObj.getJSONObject(key);
                        String pid = json.optString("productId");
                        if (pid.equals(productId)) {
                            removeKeys.add(key);
                        }
                    }
                } catch (JSONException e) {
                    Log.d("DataManager", e.getMessage() + " (removeExcludeSubscription)");
                }
            }

            for (String rKey : removeKeys) {
                jsonObj.remove(rKey);
            }
            String jsonString = jsonObj.toString();
            synchronized (DataManager.class) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("excludeSubsriptions_" + playerId, jsonString);
                editor.apply();
            }
        }
    }

    /**
     * For each requested purchase, removes the first stored transaction with the same transaction
     * id and returns a copy of it. Returns null when the store is empty. Example: stored ids [5,
     * 7, 9] and requested ids [7, 8] return a copy of 7 and leave [5, 9] stored.
     */
    public static List<Purchase> removeTransactions(Context context, List<Purchase> purchaseList) {
        PurchaseImpl transactionRemovedPurchase = null;
        if (context == null) return null;

        initPreferences(context);
        List<Purchase> transactionList = loadTransactions(context);
        if (transactionList == null || transactionList.size() == 0) return null;

        List<Purchase> transactionRemovedPurchases = new ArrayList<Purchase>();
        for (int i = 0; i < purchaseList.size(); i++) {
            Purchase purchase = purchaseList.get(i);
            long removeTransactionId = purchase.getTransactionId();

            for (int k = 0; k < transactionList.size(); k++) {
                Purchase purchaseItem = transactionList.get(k);
                if (purchaseItem.getTransactionId() == removeTransactionId) {
                    try {
                        transactionRemovedPurchase = new PurchaseImpl(PurchaseImpl.getJSONObject(purchaseItem));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (purchaseItem != null) {
                        transactionList.remove(purchaseItem);
                        transactionRemovedPurchases.add(transactionRemovedPurchase);
                    }
                    // Only one stored entry is removed per requested purchase; removing duplicates
                    // needs the id repeated in purchaseList.
                    break;
                }
            }
        }
        // Rewrites the store even when nothing matched.
        saveTransactions(context, transactionList);

        return transactionRemovedPurchases;
    }

    /**
     * Merges into the stored map: keys given here are overwritten and others kept, so nothing is
     * removed. A null map throws when entrySet is called.
     */
    public static void saveExcludeSubscriptions(Context context, String playerId, Map<String, Purchase> excludeSubscriptions) {
        if (context == null) return;

        initPreferences(context);
        String key = "excludeSubsriptions_" + playerId;
        String jsonStr = preferences.getString(key, "");

        JSONObject jsonObj = new JSONObject();
        if (jsonStr.length() > 0) {
            try {
                jsonObj = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (Map.Entry<String, Purchase> entry : excludeSubscriptions.entrySet()) {
            try {
                jsonObj.put(entry.getKey(), PurchaseImpl.getJSONObject(entry.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        jsonStr = jsonObj.toString();
        synchronized (DataManager.class) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("excludeSubsriptions_" + playerId, jsonStr);
            editor.commit();
        }
    }

    /**
     * Replaces the whole pending map, unlike addInappPendingPurchase, which merges one entry.
     */
    public static void saveInappPendingPurchases(Context context, Map<String, Long> pendingPurchases) {
        if (context == null) return;
        if (pendingPurchases == null) return;
        initPreferences(context);
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Long> entry : pendingPurchases.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        preferences.edit().putString("pendingPurchases", jsonObject.toString()).apply();
    }

    public static void saveSubscriptionStatus(Context context, String playerId, List<Map<String, Object>> subscriptionStatusList) {
        if (context == null) return;
        if (TextUtils.isEmpty(playerId)) return;
        String key = "subscriptionStatus_" + playerId;
        // A null list deletes the stored status for this player, so loadSubscriptionStatus then
        // returns null.
        if (subscriptionStatusList == null) {
            synchronized (DataManager.class) {
                initPreferences(context);
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(key);
                editor.apply();
            }
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (Map<String, Object> statusMap : subscriptionStatusList) {
            try {
                JSONObject jsonObject = new JSONObject();
                for (Map.Entry<String, Object> entry : statusMap.entrySet()) {
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        synchronized (DataManager.class) {
            initPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, jsonArray.toString());
            editor.apply();
        }
    }

    public static void saveTransaction(Context context, Purchase purchase) {
        if (context == null) return;

        initPreferences(context);
        List<Purchase> transactions = loadTransactions(context);
        if (transactions == null) {
            transactions = new ArrayList<Purchase>();
        }
        transactions.add(purchase);
        saveTransactions(context, transactions);
    }

    /**
     * Purchases that fail conversion are left out without any log. An empty list stores "[]",
     * which loadTransactions reads back as an empty list, not null.
     */
    public static void saveTransactions(Context context, List<Purchase> transactions) {
        if (context == null) return;
        if (transactions == null) return;

        JSONArray jsonArray = new JSONArray();
        for (Purchase purchase : transactions) {
            try {
                jsonArray.put(PurchaseImpl.getJSONObject(purchase));
            } catch (JSONException e) {
            }
        }
        String jsonString = jsonArray.toString();
        synchronized (DataManager.class) {
            initPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("transactions", jsonString);
            editor.commit();
        }
    }
}
