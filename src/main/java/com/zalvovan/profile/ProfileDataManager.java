/*
 * Persists a single version string in a private SharedPreferences file and reads it back, falling
 * back to a fixed default when nothing is stored.
 */
package com.zalvovan.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class ProfileDataManager {

    public static final String KEY_VERSION = "ZalvovanS.ProfileVersion";
    public static final String SETTING_FILENAME = "ZalvovanS.Profile";

    /**
     * Opened on the first call that has a context and then shared by every later call.
     */
    private static SharedPreferences preferences;

    static void createPreference(final Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static void setVersion(final Context context, final String version) {
        if (context == null) {
            return ;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        // A null or empty version removes the key, so a later getVersion returns the default
        // again.
        if (TextUtils.isEmpty(version)) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }

        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public static String getVersion(final Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);

        // Returns "1.0.0" when no version is stored; null comes back only for a null context.
        return preferences.getString(KEY_VERSION, "1.0.0");
    }

}
