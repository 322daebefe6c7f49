/*
 * Stores and reads one version string in the app's private "Exit" shared preferences. Both methods
 * open the preferences lazily through createPreference and share the cached static handle. Storing
 * a null or empty value removes the key. Reading returns null for a null context and "1.0.0" when
 * nothing is stored.
 */
package com.zalvovan.uiview.exit;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class ExitDataManager {

	public static final String SETTING_FILENAME = "Exit";
	public static final String KEY_VERSION = "ZalvovanS.ExitVersion";
	
	/**
	 * Opened once, on the first call that has a context, and then reused by every later call
	 * whatever context it passes.
	 */
	private static SharedPreferences preferences = null;	
	

	private static void createPreference(Context context) {
		if (preferences == null) {
			preferences = context.getSharedPreferences("Exit", Context.MODE_PRIVATE);
		}
	}
	
	public static void setVersion(Context context, String value) {
		if (context == null) {
			return;
		}

		createPreference(context);
		
		SharedPreferences.Editor editor  = preferences.edit();
		
		if (TextUtils.isEmpty(value)) {
			editor.remove(KEY_VERSION);
		} else {
			editor.putString(KEY_VERSION, value);
		}
		
		// commit writes synchronously, so the value is persisted before setVersion returns.
		editor.commit();
	}
	
	public static String getVersion(Context context) {
		String value = null;

		if (context == null) {
			return value;
		}

		createPreference(context);

		value = preferences.getString(KEY_VERSION, "1.0.0");
		
		return value;
	}

}
