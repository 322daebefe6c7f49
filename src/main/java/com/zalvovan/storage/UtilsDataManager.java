/*
 * Keeps advertising-related identifiers as strings and two kinds of flag as booleans in one
 * private preferences file, through a lazily opened static handle. String access goes through
 * readString and writeString: reading an absent key gives "" and writing null or "" removes the
 * key, so absence and emptiness look the same to callers. The advertising-ID-enabled flag is
 * stored per game with a caller-supplied default, while the limit-ad-tracking flag is app-wide and
 * defaults to false.
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Advertising and device identifiers in ZalvovanS.Utils. String reads never return null; a
 * missing key or null context gives "".
 */
public class UtilsDataManager {
  public static final String SETTING_FILENAME = "ZalvovanS.Utils";
  public static final String KEY_ADVERTISING_ID = "ZalvovanS.AdvertisingId";
  public static final String KEY_ADVERTISING_ID_ENABLED = "ZalvovanS.AdvertisingIdEnabled";
  public static final String KEY_APP_SET_ID = "ZalvovanS.AppSetId";
  public static final String KEY_OAID = "ZalvovanS.OAID";
  public static final String KEY_IS_LIMIT_ADTRAKING_ENABLED = "ZalvovanS.isLimitAdTrackingEnabled";

  private static SharedPreferences utilsPrefs;

  static void initUtilsPrefs(Context context) {
    if (utilsPrefs == null) {
      utilsPrefs = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }
  }

  private static void saveBoolean(Context context, String key, boolean value) {
    if (context == null) {
      return;
    }

    initUtilsPrefs(context);
    SharedPreferences.Editor editor = utilsPrefs.edit();
    editor.putBoolean(key, value);
    // apply updates the in-memory values at once and writes to disk later, so a following read
    // already sees the new flag.
    editor.apply();
  }

  public static String getAdvertisingId(Context context) {
    return readString(context, KEY_ADVERTISING_ID);
  }

  public static boolean getAdvertisingIdEnabled(Context context, String gameCode, boolean defaultValue) {
    // The key is the prefix, an underscore and the game code: "g1" gives
    // "ZalvovanS.AdvertisingIdEnabled_g1", and a null game code gives the suffix "_null".
    return readBoolean(context, KEY_ADVERTISING_ID_ENABLED + "_" + gameCode, defaultValue);
  }

  public static String getAppSetId(Context context) {
    return readString(context, KEY_APP_SET_ID);
  }

  public static boolean getIsLimitAdTrackingEnabled(Context context) {
    if (context == null) {

      return false;
    }

    initUtilsPrefs(context);
    return utilsPrefs.getBoolean(KEY_IS_LIMIT_ADTRAKING_ENABLED, false);
  }

  public static String getOaid(Context context) {
    return readString(context, KEY_OAID);
  }

  public static void setAdvertisingId(Context context, String advertisingId) {
    writeString(context, KEY_ADVERTISING_ID, advertisingId);
  }

  public static void setAdvertisingIdEnabled(Context context, String gameCode, boolean advertisingIdEnabled) {
    saveBoolean(context, KEY_ADVERTISING_ID_ENABLED + "_" + gameCode, advertisingIdEnabled);
  }

  public static void setAppSetId(Context context, String appSetId) {
    writeString(context, KEY_APP_SET_ID, appSetId);
  }

  public static void setIsLimitAdTrackingEnabled(Context context, boolean isLimitAdTrackingEnabled) {
    if (context == null) {
      return;
    }

    initUtilsPrefs(context);
    SharedPreferences.Editor editor = utilsPrefs.edit();
    editor.putBoolean(KEY_IS_LIMIT_ADTRAKING_ENABLED, isLimitAdTrackingEnabled);
    // Uses commit, which writes synchronously, unlike the apply used by the helper methods.
    editor.commit();
  }

  public static void setOaid(Context context, String OAID) {
    writeString(context, KEY_OAID, OAID);
  }

  private static String readString(Context context, String key) {
    if(context==null) {
      return "";
    }

    initUtilsPrefs(context);

    if(!utilsPrefs.contains(key)) {
      return "";
    }

    return utilsPrefs.getString(key, "");
  }

  /**
   * Returns a boxed Boolean that the public callers unbox. defaultValue is returned for a null
   * context or an absent key, so when a game has no entry, the caller's default decides.
   */
  private static Boolean readBoolean(Context context, String key, boolean defaultValue) {
    if(context==null) {
      return defaultValue;
    }

    initUtilsPrefs(context);

    if(!utilsPrefs.contains(key)) {
      return defaultValue;
    }

    return utilsPrefs.getBoolean(key, defaultValue);
  }

  // an empty value removes the key
  private static void writeString(Context context, String key, String value) {
    if(context==null) {
      return;
    }

    initUtilsPrefs(context);

    SharedPreferences.Editor editor = utilsPrefs.edit();
    if (TextUtils.isEmpty(value)) {
      editor.remove(key);
    } else {
      editor.putString(key, value);
    }

    // Like saveBoolean, this uses apply, so the write returns before the disk update finishes.
    editor.apply();
  }
}
