/*
 * Keeps one version string in a shared-preferences file opened lazily and cached in a static field
 * that all callers share; setVersion writes or clears it, and getVersion reads it with a fallback.
 */
package com.zalvovan.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Class to process the data of the version  (Notification Data)
 */
public class NotificationVersionDataManager {
	public static final String SETTING_FILENAME = "ZalvovanS.Notification";
	public static final String KEY_VERSION = "ZalvovanS.NotificationVersion";
	private static SharedPreferences preferences = null;
	static void createPreference(Context context) {
		// Only the first call opens the file; later contexts reuse the cached instance.
		if(preferences == null) {
			preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
		}
	}

	public static void setVersion(Context context, String v) {
		if(context != null) {
			createPreference(context);

			SharedPreferences.Editor sharedEditor = preferences.edit();
			// A null or empty value removes the key, so a later getVersion returns "1.0.0".
			if(TextUtils.isEmpty(v)) {
				sharedEditor.remove(KEY_VERSION);
			} else {
				sharedEditor.putString(KEY_VERSION, v);
			}
			sharedEditor.commit();
		}
	}

	public static String getVersion(Context context) {
		// Stays null only when context is null.
		String version = null;

		if(context != null) {
			createPreference(context);
			version =preferences.getString(KEY_VERSION, "1.0.0");
		}
		return version;

	}
}
