/*
 * Stores one version string in a private SharedPreferences file that is opened lazily once and
 * cached in a static field. With a null Context both operations do nothing, and getVersion returns
 * null.
 */
package com.zalvovan.uiview.eventcalendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class EventCalendarDataManager {
    static final String TAG = "EventCalendarDataManager";

    public static final String SETTING_FILENAME = "ZalvovanS.EventCalendar";
    public static final String KEY_VERSION = "ZalvovanS.EventCalendarVersion";


    /**
     * Set on the first call and kept afterwards; contexts passed to later calls are not used to
     * reopen it.
     */
    private static SharedPreferences preferences = null;

    static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static void setVersion(Context context, String version) {
        if (context != null) {
            createPreference(context);
            SharedPreferences.Editor editor = preferences.edit();
            // A null or empty version removes the key, so the next getVersion returns the built-in
            // default.
            if(TextUtils.isEmpty(version)) {
                editor.remove(KEY_VERSION);
            } else {
                editor.putString(KEY_VERSION, version);
            }
            // commit() writes synchronously before returning.
            editor.commit();
        }
    }

    public static String getVersion(Context context) {
        String version = null;

        if (context != null) {
            createPreference(context);
            // Falls back to a fixed default when no version has been stored.
            version = preferences.getString(KEY_VERSION, "1.0.0.4000");
        }

        return version;
    }

}
