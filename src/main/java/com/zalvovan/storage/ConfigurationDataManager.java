/*
 * Keeps three app-wide strings, a custom configuration and two language settings, in a private
 * preferences file under fixed keys with no per-game suffix. Each getter reads the new file first.
 * On a miss it calls the matching V3 getter, which reads and then deletes the entry from the older
 * file, and hands the result to the setter so it is stored in the new file. The two preference
 * handles are static and opened lazily on first use.
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * App-wide custom configuration and language settings in ZalvovanS.Configuration, moved on first
 * read from the older ZalvovanS.Auth file, which SessionDataManager also uses.
 */
public class ConfigurationDataManager {
  public static final String SETTING_FILENAME = "ZalvovanS.Configuration";
  /**
   * Same file name as SessionDataManager.SETTING_FILENAME; the V3 getters here delete only their
   * own three keys from it.
   */
  public static final String V3_SETTING_FILENAME = "ZalvovanS.Auth";
  public static final String KEY_CUSTOM_CONFIGURATION = "ZalvovanS.Custom.Configuration";
  public static final String KEY_DEFAULT_LANGUAGE = "ZalvovanS.DefaultLanguage";
  public static final String KEY_LANGUAGE = "ZalvovanS.Language";

  /**
   * Both handles are cached after the first open. Every public method returns early on a null
   * context before reaching the init methods, which would otherwise throw.
   */
  private static SharedPreferences configPrefs;
  private static SharedPreferences v3Prefs;

  static void initConfigPrefs(Context context) {
    if (configPrefs == null) {
      configPrefs = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }
  }

  static void initV3Prefs(Context context) {
    if (v3Prefs == null) {
      v3Prefs = context.getSharedPreferences(V3_SETTING_FILENAME, Context.MODE_PRIVATE);
    }
  }

  public static String getCustomConfiguration(Context context) {
    if (context == null) {
      return null;
    }

    initConfigPrefs(context);
    String value = configPrefs.getString(KEY_CUSTOM_CONFIGURATION, null);
    // getV3CustomConfiguration removes the old entry as it reads it, so the setter call must
    // follow or the value would be gone after this call.
    if (value == null) {
      // migrate the value from the v3 storage
      value = getV3CustomConfiguration(context);
      setCustomConfiguration(context, value);
    }
    return value;
  }

  public static String getDefaultLanguage(Context context) {
    if (context == null) {
      return null;
    }

    initConfigPrefs(context);
    String value = configPrefs.getString(KEY_DEFAULT_LANGUAGE, null);
    if (value == null) {
      value = getV3DefaultLanguage(context);
      setDefaultLanguage(context, value);
    }
    return value;
  }

  public static String getLanguage(Context context) {
    if (context == null) {
      return null;
    }

    initConfigPrefs(context);
    String value = configPrefs.getString(KEY_LANGUAGE, null);
    // Example: a language found only in the older file is returned, removed there and written
    // here, so the next call finds it in the new file. If neither file has it, null is returned
    // and nothing is stored.
    if (value == null) {
      value = getV3Language(context);
      setLanguage(context, value);
    }
    return value;
  }

  public static String getV3CustomConfiguration(Context context) {
    if (context == null) {
      return null;
    }

    initV3Prefs(context);
    String value = v3Prefs.getString(KEY_CUSTOM_CONFIGURATION, null);
    if (value != null) {
      // commit is synchronous, so the deletion is on disk before the value is returned.
      v3Prefs.edit().remove(KEY_CUSTOM_CONFIGURATION).commit();
    }
    return value;
  }

  public static String getV3DefaultLanguage(Context context) {
    if (context == null) {
      return null;
    }

    initV3Prefs(context);
    String value = v3Prefs.getString(KEY_DEFAULT_LANGUAGE, null);
    if (value != null) {
      v3Prefs.edit().remove(KEY_DEFAULT_LANGUAGE).commit();
    }
    return value;
  }

  public static String getV3Language(Context context) {
    if (context == null) {
      return null;
    }

    initV3Prefs(context);
    String value = v3Prefs.getString(KEY_LANGUAGE, null);
    if (value != null) {
      v3Prefs.edit().remove(KEY_LANGUAGE).commit();
    }
    return value;
  }

  public static void setCustomConfiguration(Context context, String value) {
    if (context == null) {
      return;
    }

    initConfigPrefs(context);
    SharedPreferences.Editor editor = configPrefs.edit();
    // Null and "" both delete the key, so getCustomConfiguration later treats the setting as
    // absent and checks the older file again.
    if (TextUtils.isEmpty(value)) {
      editor.remove(KEY_CUSTOM_CONFIGURATION);
    } else {
      editor.putString(KEY_CUSTOM_CONFIGURATION, value);
    }
    editor.commit();
  }

  public static void setDefaultLanguage(Context context, String value) {
    if (context == null) {
      return;
    }

    initConfigPrefs(context);
    SharedPreferences.Editor editor = configPrefs.edit();
    if (TextUtils.isEmpty(value)) {
      editor.remove(KEY_DEFAULT_LANGUAGE);
    } else {
      editor.putString(KEY_DEFAULT_LANGUAGE, value);
    }
    editor.commit();
  }

  public static void setLanguage(Context context, String value) {
    if (context == null) {
      return;
    }

    initConfigPrefs(context);
    SharedPreferences.Editor editor = configPrefs.edit();
    if (TextUtils.isEmpty(value)) {
      editor.remove(KEY_LANGUAGE);
    } else {
      editor.putString(KEY_LANGUAGE, value);
    }
    editor.commit();
  }
}
