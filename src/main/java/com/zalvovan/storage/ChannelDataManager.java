/*
 * Stores a channel token and a channel ID per game in a private preferences file, under a key made
 * of a fixed prefix followed directly by the game code. A getter that finds no entry asks the
 * matching V3 getter, which reads the older file and deletes what it finds. The getter then passes
 * that result to the setter so it lands in the new file. Both preference handles are static,
 * opened lazily on first use and shared by every later call.
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Log;

/**
 * Per-game channel token and channel ID, stored under key prefix plus game code in
 * ZalvovanS.Channel; values missing there are moved once from the older ZalvovanS.Auth file.
 */
public class ChannelDataManager {
  public static final String SETTING_FILENAME = "ZalvovanS.Channel";
  public static final String V3_SETTING_FILENAME = "ZalvovanS.Auth";
  public static final String KEY_CHANNEL_TOKEN = "ZalvovanS.ChannelToken";
  public static final String KEY_CHANNEL_ID = "ZalvovanS.ChannelID";

  private static final String logTag = ChannelDataManager.class.getName();

  /**
   * Opened once from the first non-null context; later calls reuse it whatever context they pass.
   */
  private static SharedPreferences channelPrefs;
  private static SharedPreferences v3Prefs;

  static void initChannelPrefs(Context context) {
    if (channelPrefs == null) {
      channelPrefs = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }
  }

  static void initV3Prefs(Context context) {
    if (v3Prefs == null) {
      v3Prefs = context.getSharedPreferences(V3_SETTING_FILENAME, Context.MODE_PRIVATE);
    }
  }

  public static String getChannelToken(Context context, String gameCode) {
    if (context == null) {
      return null;
    }

    if (gameCode == null) {
      return null;
    }

    initChannelPrefs(context);

    // There is no separator: game code "g1" gives the key "ZalvovanS.ChannelTokeng1".
    String key = KEY_CHANNEL_TOKEN + gameCode;
    String value = channelPrefs.getString(key, null);
    // When neither file holds a token, value stays null and the setter only removes an absent key,
    // so the next call repeats the lookup.
    if (value == null) {
      // migrate the value from the v3 storage
      value = getV3ChannelToken(context, gameCode);
      setChannelToken(context, gameCode, value);
    }
    return value;
  }

  public static String getConnectedChannelID(Context context, String gameCode) {
    if (context == null) {
      return null;
    }

    if (gameCode == null) {
      return null;
    }

    initChannelPrefs(context);

    String key = KEY_CHANNEL_ID + gameCode;
    String value = channelPrefs.getString(key, null);
    // Logged before the fallback, so a value still held in the older file shows here as null.
    Log.d(logTag, "v4 " + gameCode + ", channelID : " + value);
    if (value == null) {
      // migrate the value from the v3 storage
      value = getV3ChannelID(context, gameCode);
      setConnectedChannelID(context, gameCode, value);
    }
    return value;
  }

  public static String getV3ChannelID(Context context, String gameCode) {
    if (context == null) {
      return null;
    }

    initV3Prefs(context);

    String key = KEY_CHANNEL_ID + gameCode;
    String value = v3Prefs.getString(key, null);
    if (value != null) {
      Log.d(logTag, "v3 " + gameCode + ", channelID : " + value);
      // commit writes synchronously; after this the older entry is gone, so a second V3 read
      // returns null and the caller must keep the value.
      v3Prefs.edit().remove(key).commit();
    }
    return value;
  }

  public static String getV3ChannelToken(Context context, String gameCode) {
    if (context == null) {
      return null;
    }

    initV3Prefs(context);

    String key = KEY_CHANNEL_TOKEN + gameCode;
    String value = v3Prefs.getString(key, null);
    if (value != null) {
      v3Prefs.edit().remove(key).commit();
    }
    return value;
  }

  public static void setChannelToken(Context context, String gameCode, String value) {
    if (context == null) {
      return;
    }

    if (gameCode == null) {
      return;
    }

    initChannelPrefs(context);

    SharedPreferences.Editor editor = channelPrefs.edit();
    String key = KEY_CHANNEL_TOKEN + gameCode;
    // TextUtils.isEmpty is true for both null and "", so either one deletes the entry instead of
    // storing an empty string.
    if (TextUtils.isEmpty(value)) {
      editor.remove(key);
    } else {
      editor.putString(key, value);
    }
    editor.commit();
  }

  public static void setConnectedChannelID(Context context, String gameCode, String channelID) {
    if (context == null) {
      return;
    }

    if (gameCode == null) {
      return;
    }

    initChannelPrefs(context);

    SharedPreferences.Editor editor = channelPrefs.edit();
    String key = KEY_CHANNEL_ID + gameCode;
    if (TextUtils.isEmpty(channelID)) {
      editor.remove(key);
    } else {
      editor.putString(key, channelID);
    }
    editor.commit();
  }
}
