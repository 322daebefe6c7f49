/*
 * Stores one version string in a private SharedPreferences file: reads fall back to "1.0.0" and
 * writes commit synchronously. The preferences handle is static, created on first use and reused
 * by both methods.
 */
package com.zalvovan.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class FacebookDataManager
{
	public final static String KEY_VERSION = "ZalvovanS.FacebookVersion";
	public final static String SETTING_FILENAME = "ZalvovanS.Facebook";
	
	private static SharedPreferences preferences = null;
	
	/**
	 * 환경 설정파일 생성
	 */
	public static void createPreference(Context c)
	{
		if(preferences == null) {
			preferences = c.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
		}
	}
	
	public static String getVersion(Context c)
	{
		if(c == null) {
			return null;
		}
		
		createPreference(c);
		
		return preferences.getString(KEY_VERSION, "1.0.0");		// 기본값을 1.0.0으로 설정되도록 한다.
	}
	
	public static void setVersion(Context c, String version)
	{
		if(c == null) {
			return;
		}
		
		createPreference(c);
		
		SharedPreferences.Editor editor = preferences.edit();
		// commit
		if (TextUtils.isEmpty(version)) {
			editor.remove(KEY_VERSION);
		} else {
			editor.putString(KEY_VERSION, version);
		}
		editor.commit();
	}
}
