/*
 * Static getters and setters over one private SharedPreferences file, each key a fixed constant.
 * Setters go through set, which commits synchronously and turns an empty value into a removal.
 * Getters go through get, which supplies a default only for the version.
 */
package com.zalvovan.netmarblepc;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The ZalvovanPC account kept in the auth preferences file: its user number (cn), its public and
 * persistent tokens, and the plug-in version last seen. Every accessor ignores a null context,
 * writing nothing and returning null.
 */
public class ZalvovanPCDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.Auth";

    public static final String KEY_CN = "ZalvovanS.ZalvovanPC.cn";
    public static final String KEY_PUBLIC_TOKEN = "ZalvovanS.ZalvovanPC.publicToken";
    public static final String KEY_PERSISTENT_TOKEN = "ZalvovanS.ZalvovanPC.persistentToken";
    public static final String KEY_VERSION = "ZalvovanS.ZalvovanPCVersion";

    private static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }

    /** An empty value removes the key, so the getter then returns null. */
    private static void set(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (TextUtils.isEmpty(value)) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // commit writes to disk before returning, so a get right after sees the change; it blocks
        // the calling thread meanwhile.
        editor.commit();
    }

    private static String get(Context context, String key, String defaultValue) {
        if (context == null) {
            // A null context reads as null even for the version, which otherwise has a default.
            return null;
        }
        return getPreferences(context).getString(key, defaultValue);
    }

    /**
     * A null or empty cn clears the stored one.
     */
    public static void setCn(Context context, String cn) {
        set(context, KEY_CN, cn);
    }

    public static String getCn(Context context) {
        return get(context, KEY_CN, null);
    }

    public static void setPublicToken(Context context, String publicToken) {
        set(context, KEY_PUBLIC_TOKEN, publicToken);
    }

    public static String getPublicToken(Context context) {
        return get(context, KEY_PUBLIC_TOKEN, null);
    }

    public static void setPersistentToken(Context context, String persistentToken) {
        set(context, KEY_PERSISTENT_TOKEN, persistentToken);
    }

    public static String getPersistentToken(Context context) {
        return get(context, KEY_PERSISTENT_TOKEN, null);
    }

    public static void setVersion(Context context, String version) {
        set(context, KEY_VERSION, version);
    }

    /** A missing version reads as "1.0.0". */
    public static String getVersion(Context context) {
        // Example: after setVersion(context, "") the key is removed, and this returns "1.0.0"
        // again.
        return get(context, KEY_VERSION, "1.0.0");
    }
}
