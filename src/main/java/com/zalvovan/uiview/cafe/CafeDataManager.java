/*
 * Static helpers over one preferences file; each call fetches the file again, and the version is
 * stored under a single key.
 */
package com.zalvovan.uiview.cafe;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the cafe kit's last reported version in its own preferences file.
 */
public class CafeDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.Cafe";
    public static final String KEY_VERSION = "ZalvovanS.CafeVersion";

    private static SharedPreferences preferences(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences(SETTING_FILENAME, 0);
    }

    /** The saved version, or "" when none was saved. */
    public static String getVersion(Context context) {
        return preferences(context).getString(KEY_VERSION, "");
    }

    public static void setVersion(Context context, String version) {
        // commit writes synchronously and blocks until the file is saved, unlike apply.
        preferences(context).edit().putString(KEY_VERSION, version).commit();
    }
}
