/*
 * Stores one subscription record per game, player and product in the "subscriptions" preferences
 * file through PreferencesManager. Each key is gameCode:playerId:productId, taken from the current
 * configuration and session, and each value is paymentState:expiry. The select methods split that
 * value on ':' and return -1 when it is absent, too short or unparsable. deleteSubsData writes an
 * empty string, which haveSubsData then counts as no record.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovan.Log;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import net.zalvovan.m.billing.raven.helper.PreferencesManager;

public class SubsManager {
    public static final String SUBS = "subscriptions";
    private static SharedPreferences preference;

    public SubsManager() {
    }

    public static void updateExpiryDatetime(Context context, String productId, String expiryDatetime, int payment_state) {
        String userId = SessionImpl.getInstance().getPlayerID();
        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        String key = makeData(gameCode, userId, productId);
        // A null third part gives the two-field value, so state 1 with expiry 12345 is stored as
        // "1:12345".
        String value = makeData(Integer.toString(payment_state), expiryDatetime, null);
        PreferencesManager.update(context, SUBS, key, value);
        Log.d("SubsManager", "updateExpiryDatetime_ key : " + key + ", value : " + value);
    }

    public static void deleteSubsData(Context context, String productId) {
        String userId = SessionImpl.getInstance().getPlayerID();
        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        String key = makeData(gameCode, userId, productId);
        Log.d("SubsManager", "deleteSubsData_ key : " + key);
        // An empty productId skips the clear, though the key is still built and logged.
        if (!productId.isEmpty()) {
            PreferencesManager.clear(context, SUBS, key);
        }
    }

    public static int selectPaymentState(Context context, String productId) {
        int payment_state = -1;
        String userId = SessionImpl.getInstance().getPlayerID();
        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        String key = makeData(gameCode, userId, productId);
        try {
            if (!productId.isEmpty()) {
                String value = PreferencesManager.read(context, SUBS, key);
                // Values of three characters or fewer count as missing, which also covers the
                // empty string left by deleteSubsData; "1:5" therefore reads as -1.
                if (value != null && value.length() > 3) {
                    payment_state = Integer.parseInt(value.split(":")[0]);
                    // Only states 0 and 1 are accepted; any other number in the first field maps
                    // to -1.
                    if (!(payment_state == 0 || payment_state == 1)) {
                        payment_state = -1;
                    }
                }
            }
        } catch (Exception e) {
            // Parse errors, and a null productId at the isEmpty check, end here and yield -1.
            e.printStackTrace();
            payment_state = -1;
        }
        Log.d("SubsManager", "selectPaymentState_ key : " + key + ", paymentState : " + payment_state);
        return payment_state;
    }

    public static long selectExpiryDatetime(Context context, String productId) {
        String userId = SessionImpl.getInstance().getPlayerID();
        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        String key = makeData(gameCode, userId, productId);
        try {
            if (!productId.isEmpty()) {
                String value = PreferencesManager.read(context, SUBS, key);
                if (value != null && value.length() > 3) {
                    // The second field is the expiry as a long, so "0:12345" returns 12345; a
                    // value without a colon throws and falls through to -1.
                    long expiryDatetime = Long.parseLong(value.split(":")[1]);
                    Log.d("SubsManager", "selectExpiryDatetime_ key : " + key + ", ExpiryDatetime : " + expiryDatetime);
                    return expiryDatetime;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("SubsManager", "selectExpiryDatetime_ key : " + key + ", ExpiryDatetime : -1 (fail)");
        return -1;
    }

    public static boolean haveSubsData(Context context, String productId) {
        String userId = SessionImpl.getInstance().getPlayerID();
        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        String key = makeData(gameCode, userId, productId);
        try {
            String value = PreferencesManager.read(context, SUBS, key);
            // Unlike the select methods, any non-empty value counts, so "1:5" is found here even
            // though selectPaymentState reads it as -1.
            if (value != null && value.length() > 0) {
                Log.d("SubsManager", "haveSubData - true : " + productId + ", " + value);
                return true;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        Log.d("SubsManager", "haveSubData - false : " + productId);
        return false;
    }

    /**
     * Joins parts with ':' and leaves out the third when it is null, so makeData("g", "u", null)
     * is "g:u" and makeData("g", "u", "p") is "g:u:p".
     */
    private static String makeData(String data1, String data2, String data3) {
        String data = data1 + ":" + data2;
        if (data3 == null) {
            return data;
        }
        return data + ":" + data3;
    }
}
