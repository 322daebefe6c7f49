/*
 * Keeps one version string in a private preferences file, opening that file lazily and sharing the
 * handle through a static field with every caller.
 */
package com.zalvovan.uiview.virtualad;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class VirtualAdDataManager {
    static final String TAG = "VirtualAdDataManager";

    public static final String SETTING_FILENAME = "ZalvovanS.VirtualAD";

    public static final String KEY_VERSION = "ZalvovanS.VirtualADVersion";

    private static SharedPreferences mPreferences = null;

    /**
     * Only the first context passed is used; later calls reuse the cached handle.
     */
    static void createPreference(Context context) {
        if (mPreferences == null) {
            mPreferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static void setVersion(Context context, String version) {
        if (context != null) {
            createPreference(context);

            SharedPreferences.Editor editor = mPreferences.edit();
            // A null or empty version removes the entry, so getVersion falls back to its default.
            if (TextUtils.isEmpty(version)) {
                editor.remove(KEY_VERSION);
            } else {
                editor.putString(KEY_VERSION, version);
            }
            // commit writes synchronously on the calling thread.
            editor.commit();
        }
    }
    public static String getVersion(Context context) {
        String version = null;
        if (context != null) {
            createPreference(context);
            // Returns the fixed default when no version is stored, and null only when context is
            // null.
            version = mPreferences.getString(KEY_VERSION, "1.0.0.4000");
        }
        return version;
    }
}
