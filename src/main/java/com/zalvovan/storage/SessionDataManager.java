package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.zalvovan.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session and device values in ZalvovanS.Auth, plus per-game terms-of-service flags in the
 * default shared preferences.
 */
public class SessionDataManager {
  public static final String SETTING_FILENAME = "ZalvovanS.Auth";
  public static final String KEY_TRACKING_ID = "ZalvovanS.TrackingID";
  public static final String KEY_DEVICEKEY = "ZalvovanS.DeviceKey";
  public static final String KEY_PLAYER_ID = "ZalvovanS.PlayerID";
  public static final String KEY_WORLD = "ZalvovanS.World";
  public static final String KEY_REGION = "ZalvovanS.Region";
  public static final String KEY_CORE_VERSION = "ZalvovanS.CoreVersion";
  public static final String KEY_CLIENT_IP = "ZalvovanS.ClientIP";
  public static final String KEY_COUNTRYCODE = "ZalvovanS.CountryCode";
  public static final String KEY_CITY = "ZalvovanS.City";
  public static final String KEY_JOINED_COUNTRYCODE = "ZalvovanS.JoinedCountryCode";

  private static SharedPreferences authPrefs;

  /**
   * Takes the file from the context each time, so that this class and AuthDataManager, which
   * share the file, read and write the same store even when the application is created anew
   * (as a test host does for each test).
   */
  static void initAuthPrefs(Context context) {
    authPrefs = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
  }

  /**
   * Any non-empty stored string counts as agreed; there is no null check on context here.
   */
  public static boolean getAgreeTermsOfService(Context context, String gameCode) {
    String agreeTermsOfService = PreferenceManager.getDefaultSharedPreferences(context).getString("TERMS_OF_SERVICE" + gameCode, null);
    return !TextUtils.isEmpty(agreeTermsOfService);
  }



  public static String getCity(Context context) {
    if (context == null) {
      return null;
    }

    initAuthPrefs(context);
    return authPrefs.getString(KEY_CITY, null);
  }

  public static String getClientIP(Context context) {
    if (context == null) {
      return null;
    }

    initAuthPrefs(context);
    return authPrefs.getString(KEY_CLIENT_IP, null);
  }

  public static String getCoreVersion(Context context) {
    if (context == null) {
      return null;
    }

    initAuthPrefs(context);
    // Returns "4.0.0" when no core version has been stored or it was removed by an empty set.
    return authPrefs.getString(KEY_CORE_VERSION, "4.0.0");
  }

  public static String getCountryCode(Context context) {
    if (context == null) {
      return null;
    }

    initAuthPrefs(context);
    return authPrefs.getString(KEY_COUNTRYCODE, null);
  }

  public static String getDeviceKey(Context context) {
    if (context == null) {
      return null;
    }

    initAuthPrefs(context);
    return authPrefs.getString(KEY_DEVICEKEY, null);
  }

  public static String getJoinedCountryCode(Context context) {
    if (context == null) {
      return null;
    }

    initAuthPrefs(context);
    return authPrefs.getString(KEY_JOINED_COUNTRYCODE, null);
  }

  public static String getPlayerID(Context context) {
    if (context == null) {
      return null;
    }

    initAuthPrefs(context);
    if (authPrefs.contains(KEY_PLAYER_ID)) {
      return authPrefs.getString(KEY_PLAYER_ID, null);
    } else {
      return null;
    }
  }

  public static String getRegion(Context context) {
    if (context == null) {
      return null;
    }

    initAuthPrefs(context);
    return authPrefs.getString(KEY_REGION, null);
  }

  public static String getTrackingID(Context context) {
    if (context == null) {
      return null;
    }

    initAuthPrefs(context);
    return authPrefs.getString(KEY_TRACKING_ID, null);
  }

  public static String getWorld(Context context) {
    if (context == null) {
      return null;
    }

    initAuthPrefs(context);
    return authPrefs.getString(KEY_WORLD, null);
  }

  /**
   * Hashes the stored constant, or "" when none is saved, so a missing entry still yields a
   * checksum.
   */
  public static String loadChecksum(Context context, String userSID, String gameCode, String collectorId) {
    String target = getConstant(context, userSID, gameCode, collectorId);
    return computeChecksum(target);
  }

  /**
   * Parses a JSON array of {"key","value"} objects; entries with an empty or missing key are
   * skipped, a repeated key keeps the last value, and a parse error returns whatever was read
   * before it.
   */
  public static Map<String, String> loadConstants(Context context, String userSID, String gameCode, String collectorId) {
    initAuthPrefs(context);

    Map<String, String> constantMap = new HashMap<>();
    String savedConstant = getConstant(context, userSID, gameCode, collectorId);
    if (TextUtils.isEmpty(savedConstant)) {
      return constantMap;
    }

    try {
      JSONArray jsonArray = new JSONArray(savedConstant);
      for (int i = 0; i < jsonArray.length(); ++i) {
        JSONObject jsonObject = jsonArray.getJSONObject(i);
        String key = jsonObject.optString("key", "");
        if (key.length() == 0) {
          continue;
        }

        String value = jsonObject.optString("value", "");
        constantMap.put(key, value);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return constantMap;
  }

  public static void saveConstants(Context context, String userSID, String gameCode, String collectorId, String paramString) {
    initAuthPrefs(context);
    SharedPreferences.Editor prefsEditor = authPrefs.edit();
    // The key is the three parts joined with no separator, so different splits such as "ab"+"c"
    // and "a"+"bc" share one entry. getConstant must build the key the same way.
    String constKey = userSID + gameCode + collectorId;
    prefsEditor.putString(constKey, paramString);
    prefsEditor.commit();
  }

  public static void setAgreeTermsOfService(Context context, String gameCode) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String termKey = "TERMS_OF_SERVICE" + gameCode;
    SharedPreferences.Editor prefsEditor = prefs.edit();
    prefsEditor.putString(termKey, "TRUE");
    prefsEditor.commit();
  }

  /**
   * Empty input is ignored, so the stored city can never be cleared through this method.
   */
  public static void setCity(Context context, String city) {
    if (context == null) {
      return;
    }

    if (TextUtils.isEmpty(city)) {
      return;
    }

    initAuthPrefs(context);
    SharedPreferences.Editor editor = authPrefs.edit();
    // "A1" does not overwrite a city that is already stored
    if (city.equalsIgnoreCase("A1")) {
      String savedCity = authPrefs.getString(KEY_CITY, null);
      if (!TextUtils.isEmpty(savedCity)) {
        Log.w(SessionDataManager.class.getSimpleName(), "city is A1. keep " + savedCity);
        return;
      }
    }
    editor.putString(KEY_CITY, city);
    editor.commit();
  }

  public static void setClientIP(Context context, String clientIP) {
    if (context == null) {
      return;
    }

    if (TextUtils.isEmpty(clientIP)) {
      return;
    }

    initAuthPrefs(context);
    SharedPreferences.Editor editor = authPrefs.edit();
    editor.putString(KEY_CLIENT_IP, clientIP);
    editor.commit();
  }

  public static void setCoreVersion(Context context, String coreVersion) {
    if (context == null) {
      return;
    }

    initAuthPrefs(context);
    SharedPreferences.Editor editor = authPrefs.edit();
    if (TextUtils.isEmpty(coreVersion)) {
      editor.remove(KEY_CORE_VERSION);
    } else {
      editor.putString(KEY_CORE_VERSION, coreVersion);
    }
    editor.commit();
  }

  public static void setCountryCode(Context context, String countryCode) {
    if (context == null) {
      return;
    }

    if (TextUtils.isEmpty(countryCode)) {
      return;
    }

    initAuthPrefs(context);
    SharedPreferences.Editor editor = authPrefs.edit();
    // "A1" does not overwrite a country code that is already stored
    if (countryCode.equalsIgnoreCase("A1")) {
      String savedCountryCode = authPrefs.getString(KEY_COUNTRYCODE, null);
      if (!TextUtils.isEmpty(savedCountryCode)) {
        Log.w(SessionDataManager.class.getSimpleName(), "countryCode is A1. keep " + savedCountryCode);
        return;
      }
    }
    editor.putString(KEY_COUNTRYCODE, countryCode);
    editor.commit();
  }

  public static void setDeviceKey(Context context, String deviceKey) {
    if (context == null) {
      return;
    }

    if (TextUtils.isEmpty(deviceKey)) {
      return;
    }

    initAuthPrefs(context);
    SharedPreferences.Editor editor = authPrefs.edit();
    editor.putString(KEY_DEVICEKEY, deviceKey);
    editor.commit();
  }

  /**
   * Unlike the other setters, null or empty is passed to putString as is rather than skipped or
   * removed.
   */
  public static void setJoinedCountryCode(Context context, String countryCode) {
    if (context == null) {
      return;
    }

    initAuthPrefs(context);
    SharedPreferences.Editor editor = authPrefs.edit();
    editor.putString(KEY_JOINED_COUNTRYCODE, countryCode);
    editor.commit();
  }

  public static void setPlayerID(Context context, String playerID) {
    if (context == null) {
      return;
    }

    initAuthPrefs(context);
    SharedPreferences.Editor editor = authPrefs.edit();
    if (TextUtils.isEmpty(playerID)) {
      editor.remove(KEY_PLAYER_ID);
    } else {
      editor.putString(KEY_PLAYER_ID, playerID);
    }
    editor.commit();
  }

  public static void setRegion(Context context, String region) {
    if (context == null) {
      return;
    }

    initAuthPrefs(context);
    SharedPreferences.Editor editor = authPrefs.edit();
    // Empty clears the stored region, whereas setCountryCode and setCity ignore empty input.
    if (TextUtils.isEmpty(region)) {
      editor.remove(KEY_REGION);
      Log.v(SessionDataManager.class.getSimpleName(), "region is removed");
    } else {
      editor.putString(KEY_REGION, region);
      Log.v(SessionDataManager.class.getSimpleName(), "region was set : " + region);
    }
    editor.commit();
  }

  public static void setTrackingID(Context context, String trackingID) {
    if (context == null) {
      return;
    }

    if (TextUtils.isEmpty(trackingID)) {
      return;
    }

    initAuthPrefs(context);
    SharedPreferences.Editor editor = authPrefs.edit();
    editor.putString(KEY_TRACKING_ID, trackingID);
    editor.commit();
  }

  public static void setWorld(Context context, String world) {
    if (context == null) {
      return;
    }

    initAuthPrefs(context);
    SharedPreferences.Editor localEditor = authPrefs.edit();
    if (TextUtils.isEmpty(world)) {
      localEditor.remove(KEY_WORLD);
      Log.v(SessionDataManager.class.getSimpleName(), "world is removed");
    } else {
      localEditor.putString(KEY_WORLD, world);
      Log.v(SessionDataManager.class.getSimpleName(), "world was set : " + world);
    }
    localEditor.commit();
  }

  private static String getConstant(Context context, String userSID, String gameCode, String collectorId) {
    initAuthPrefs(context);
    String constKey = userSID + gameCode + collectorId;
    return authPrefs.getString(constKey, "");
  }

  // lower-case hex SHA-256 of the value with a fixed suffix; null if hashing fails
  private static String computeChecksum(String paramString) {
    StringBuffer localStringBuffer = new StringBuffer();
    String checkSumPasswd = paramString + "CheckSumGenerate";
    try {
      MessageDigest localMessageDigest = MessageDigest.getInstance("SHA-256");
      byte[] digest = localMessageDigest.digest(checkSumPasswd.getBytes("UTF-8"));
      for (int i = 0; i < digest.length; ++i ) {
        localStringBuffer.append(Integer.toString((digest[i] & 0xFF) + 256, 16).substring(1));
      }
      return localStringBuffer.toString();
    } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
      localNoSuchAlgorithmException.printStackTrace();
    } catch (UnsupportedEncodingException localUnsupportedEncodingException) {
      localUnsupportedEncodingException.printStackTrace();
    }
    return null;
  }
}
