/*
 * Stores two strings, a persistent sign-in token and a version, in one private SharedPreferences
 * file that all methods reach through a lazily opened static handle. Each setter and getter first
 * opens that handle from the given Context, so a null Context makes setters do nothing and getters
 * return null.
 */
package com.zalvovan.everynetmarble;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class EveryZalvovanDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.Auth";

    public static final String KEY_EMA_PERSISTENT_TOKEN = "ZalvovanS.EveryZalvovan.persistentToken";
    public static final String KEY_VERSION = "ZalvovanS.EveryZalvovanVersion";

    static private SharedPreferences preferences;

    /**
     * The file is opened only on the first call; later calls reuse that handle even when they pass
     * a different Context.
     */
    public static void createPreference(Context context) {
        if(preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static void setPersistentToken(Context context, String token) {
        if(context != null) {
            createPreference(context);

            SharedPreferences.Editor editor = preferences.edit();
            // A null or empty value removes the key instead of storing an empty string, so the
            // matching getter falls back to its default.
            if (TextUtils.isEmpty(token)) {
                editor.remove(KEY_EMA_PERSISTENT_TOKEN);
            } else {
                editor.putString(KEY_EMA_PERSISTENT_TOKEN, token);
            }

            // commit writes synchronously on the calling thread before returning.
            editor.commit();
        }
    }

    public static String getPersistentToken(Context context) {
        String token = null;

        if(context != null) {
            createPreference(context);

            token = preferences.getString(KEY_EMA_PERSISTENT_TOKEN, null);
        }

        return token;
    }

    public static void setVersion(Context context, String version) {
        if(context != null) {
            createPreference(context);

            SharedPreferences.Editor editor = preferences.edit();
            if (TextUtils.isEmpty(version)) {
                editor.remove(KEY_VERSION);
            } else {
                editor.putString(KEY_VERSION, version);
            }

            editor.commit();
        }
    }

    public static String getVersion(Context context) {
        String version = null;

        if(context != null) {
            createPreference(context);

            // With a non-null Context and no stored version, "1.0.0" is returned.
            version = preferences.getString(KEY_VERSION, "1.0.0");
        }

        return version;
    }
}
