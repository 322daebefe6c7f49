/*
 * Persists a single version string in a private SharedPreferences file, opened on first use and
 * cached in a static field. setVersion stores the value, or removes it when empty, and getVersion
 * reads it back with a fixed default; both do nothing when the context is null.
 */
package com.zalvovan.uiview.coupon;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class CouponDataManager {
	static final String TAG = "CouponDataManager";
	
	public static final String KEY_VERSION = "ZalvovanS.CouponVersion";
	public static final String SETTING_FILENAME = "ZalvovanS.Coupon";
	
	/**
	 * Shared by every call and never reset, so the file is opened through the first non-null
	 * context only.
	 */
	private static SharedPreferences preferences = null;
	
	static void createPreference(Context context) {
		if(preferences == null)
			preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
	}
	
	public static void setVersion(Context context, String version) {
		if(context == null) {
			return;
		}
		createPreference(context);
		SharedPreferences.Editor editor = preferences.edit();
		// Null or empty input deletes the key, so later getVersion calls return the default again.
		if(TextUtils.isEmpty(version))
			editor.remove(KEY_VERSION);
		else
			editor.putString(KEY_VERSION, version);
		// commit writes synchronously, so an immediate getVersion already sees the new value.
		editor.commit();
	}
	
	public static String getVersion(Context context) {
		if(context == null) {
			return null;
		}
		createPreference(context);
		return preferences.getString(KEY_VERSION, "1.0.0.4000");
	}
}
