/*
 * Stores one version string in a private, lazily created static SharedPreferences file, read with
 * a "1.0.0" default; null or empty input removes the key so that default returns.
 */
package com.zalvovan.googleplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class GooglePlusDataManager
{
	public final static String KEY_VERSION = "ZalvovanS.GoogleVersion";
	public final static String SETTING_FILENAME = "ZalvovanS.Google";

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
		if(TextUtils.isEmpty(version)) {
			editor.remove(KEY_VERSION);
		} else {
			editor.putString(KEY_VERSION, version);
		}
		// apply updates the in-memory value immediately, so getVersion sees it at once, and writes
		// to disk in the background.
		editor.apply();
	}
}
