/*
 * Wraps SharedPreferences for reading, writing and blanking string values. Each operation works
 * either on a given SharedPreferences or on a file opened by name from a Context. Null inputs
 * produce a null read or a false write instead of an exception.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

public class PreferencesManager {
    /**
     * Opens the named private preferences file, or the app's default preferences when the name is
     * null or empty. A null context yields null, which the other methods treat as having no
     * storage.
     */
    public static SharedPreferences create(Context context, String name) {
        if (context == null) {
            return null;
        }
        if (!TextUtils.isEmpty(name)) {
            return context.getSharedPreferences(name, Context.MODE_PRIVATE);
        } else {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * Blanks the key by writing an empty string rather than removing it, so a later read cannot
     * tell a cleared key from one never written. The commit result is not returned, so true only
     * means sp was non-null.
     */
    public static boolean clear(SharedPreferences sp, String key) {
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, "");
            editor.commit();
            return true;
        }
        return false;
    }

    public static String read(SharedPreferences sp, String key) {
        if (sp != null) {
            // A missing key reads as an empty string, and null is returned only when there is no
            // SharedPreferences.
            return sp.getString(key, "");
        }
        return null;
    }

    public static boolean update(SharedPreferences sp, String key, String value) {
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            editor.commit();
            return true;
        }
        return false;
    }

    public static String read(Context context, String name, String key) {
        SharedPreferences sp = create(context, name);
        if (sp != null) {
            return sp.getString(key, "");
        }
        return null;
    }

    public static boolean clear(Context context, String name, String key) {
        SharedPreferences sp = create(context, name);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, "");
            editor.commit();
            return true;
        }
        return false;
    }

    public static boolean update(Context context, String name, String key, String value) {
        SharedPreferences sp = create(context, name);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            editor.commit();
            return true;
        }
        return false;
    }
}
