/*
 * Stores per-player consent and purchase-limit settings in shared preferences. Agreement flags
 * live in the default preferences under a prefix joined directly to playerId. Version, COPPA and
 * buy-limit values live in the named file held by the static preferences field, under prefix + "_"
 * + playerId. Every accessor of that field calls initPreferences first, which binds it once from
 * the first context passed.
 */
package com.zalvovan.uiview.tos;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

public class TosDataManager {
	
	public static final String KEY_VERSION = "ZalvovanS.TosVersion";

	public static final String KEY_COPPA_STATUS = "ZalvovanS.Tos.Coppa.Status";
	public static final String KEY_COPPA_AGE = "ZalvovanS.Tos.Coppa.Age";
	public static final String KEY_BUY_LIMIT_LEVEL = "ZalvovanS.Tos.Buy.Limit.Level";
	public static final String KEY_BUY_LIMIT_EXPIRE = "ZalvovanS.Tos.Buy.Limit.Expire";


	public static final String SETTING_FILENAME = "ZalvovanS.Tos";
	/**
	 * Bound once by initPreferences and then shared by every later call, whatever context that
	 * call passes.
	 */
	private static SharedPreferences preferences = null;

	static void initPreferences(Context context){
		if (preferences == null){
			// Mode 0 is Context.MODE_PRIVATE.
			preferences = context.getSharedPreferences(SETTING_FILENAME, 0);
		}
	}
	
	public static boolean getAgreeTermsOfServicePermission(Context context, String playerId) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TERMS_OF_SERVICE_PERMISSION" + playerId, false);
	}
	
	/**
	 * The agreement setters only ever store true; commit writes synchronously and its success is
	 * returned.
	 */
	public static boolean setAgreeTermsOfServicePermission(Context context, String playerId) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("TERMS_OF_SERVICE_PERMISSION" + playerId, true);
		return editor.commit();
	}
	
	public static boolean getLocalLBSAgreement(Context context, String playerId) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LOCAL_LBS_AGREEMENT" + playerId, false);
	}
	
	public static boolean setLocalLBSAgreement(Context context, String playerId) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("LOCAL_LBS_AGREEMENT" + playerId, true);
		return editor.commit();
	}

	public static boolean getServerLBSAgreement(Context context, String playerId) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SERVER_LBS_AGREEMENT" + playerId, false);
	}
	
	public static boolean setServerLBSAgreement(Context context, String playerId) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("SERVER_LBS_AGREEMENT" + playerId, true);
		return editor.commit();
	}
	
	public static String getCommonWebViewVersion(Context context) {
		if(context == null) {
			return null;
		}
		// Reads a separate preferences file. It returns an empty string when no version was
		// stored, and null only for a null context.
		SharedPreferences preferences = context.getSharedPreferences("ZalvovanS.CommonWebView", 0);
		return preferences.getString("ZalvovanS.CommonWebViewVersion", "");
	}
	
	public static String getVersion(Context context){
		if(context == null) return null;

		initPreferences(context);
		// A fixed default version string is returned until setVersion stores one.
		return preferences.getString(KEY_VERSION, "1.0.0.4000");
	}
	
	public static void setVersion(Context context, String version){
		if (context == null) return;

		initPreferences(context);
		Editor editor = preferences.edit();
		// A null or empty version removes the key, so getVersion goes back to its default.
		if(TextUtils.isEmpty(version)) {
			editor.remove(KEY_VERSION);
		}else {
			editor.putString(KEY_VERSION, version);
		}
		editor.commit();
	}
	
	public static boolean setCoppaStatus(@NonNull Context context, String playerId, int status) {
		initPreferences(context);

		Editor editor = preferences.edit();
		// Example: playerId p1 is stored under ZalvovanS.Tos.Coppa.Status_p1.
		editor.putInt(KEY_COPPA_STATUS + "_" + playerId, status);
		// apply writes asynchronously, so true is returned without knowing whether the write
		// succeeded.
		editor.apply();

		return true;
	}

	public static int getCoppaStatus(Context context, String playerId) {
		initPreferences(context);
		// Returns 1 when no status has been saved for this player.
		return preferences.getInt(KEY_COPPA_STATUS + "_" + playerId, 1);
	}

	public static boolean setCoppaAge(@NonNull Context context, String playerId, int age) {
		initPreferences(context);

		Editor editor = preferences.edit();
		editor.putInt(KEY_COPPA_AGE + "_" + playerId, age);
		editor.apply();

		return true;
	}

	public static int getCoppaAge(Context context, String playerId) {
		initPreferences(context);
		// Returns 16 when no age has been saved for this player.
		return preferences.getInt(KEY_COPPA_AGE + "_" + playerId, 16);
	}

	public static void setBuyLimitLevel(Context context, String playerId, int level) {
		initPreferences(context);

		Editor editor = preferences.edit();
		editor.putInt(KEY_BUY_LIMIT_LEVEL + "_" + playerId, level);
		editor.apply();
	}

	public static int getBuyLimitLevel(Context context, String playerId) {
		initPreferences(context);
		// Returns -1 when no level was saved; the expire getter below uses -1L the same way.
		return preferences.getInt(KEY_BUY_LIMIT_LEVEL + "_" + playerId, -1);
	}

	public static void setBuyLimitExpire(Context context, String playerId, long expire) {
		initPreferences(context);

		Editor editor = preferences.edit();
		editor.putLong(KEY_BUY_LIMIT_EXPIRE + "_" + playerId, expire);
		editor.apply();
	}

	public static long getBuyLimitExpire(Context context, String playerId) {
		initPreferences(context);
		return preferences.getLong(KEY_BUY_LIMIT_EXPIRE + "_" + playerId, -1L);
	}

}
