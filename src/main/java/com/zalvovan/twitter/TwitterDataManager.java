/*
 * Stores and reads one version string in a named SharedPreferences file, opened on first use and
 * cached in a static field.
 */
package com.zalvovan.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class TwitterDataManager {
    static final String TAG = "TwitterDataManager";

    public static final String KEY_VERSION = "ZalvovanS.TwitterVersion";
    public static final String SETTING_FILENAME = "ZalvovanS.Twitter";

    private static SharedPreferences preferences = null;

    static void createPreference(Context context)
    {
        if (preferences == null)
        {
            // The first non-null context opens the file and later contexts reuse it; mode 0 is
            // private to the app.
            preferences = context.getSharedPreferences(SETTING_FILENAME, 0);
        }
    }

    public static void setVersion(Context context, String version)
    {
        if (context != null)
        {
            createPreference(context);

            SharedPreferences.Editor editer = preferences.edit();

            // A null or empty version removes the key, so getVersion then falls back to "1.0.0".
            if (TextUtils.isEmpty(version))
            {
                editer.remove(KEY_VERSION);
            }
            else
            {
                editer.putString(KEY_VERSION, version);
            }

            // commit writes synchronously before returning.
            editer.commit();
        }
    }

    public static String getVersion(Context context)
    {
        String value = null;

        if (context != null)
        {
            createPreference(context);

            // A null context skips this lookup and returns null instead of the default.
            value = preferences.getString(KEY_VERSION, "1.0.0");
        }

        return value;
    }
}
