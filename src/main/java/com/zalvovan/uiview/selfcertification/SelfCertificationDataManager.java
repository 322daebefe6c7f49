/*
 * Persists the self-certification version string in its own private preferences file, opening the
 * handle lazily into a static field shared by both methods.
 */
package com.zalvovan.uiview.selfcertification;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SelfCertificationDataManager {

	static final String TAG = "SelfCertificationDataManager";
	public static final String SETTING_FILENAME = "ZalvovanS.SelfCertification";
	public static final String KEY_VERSION = "ZalvovanS.SelfCertificationVersion";

	private static SharedPreferences preferences = null;

	static void createPreference(Context context) {
		if (preferences == null) {
			preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
		}
	}

	/**
	 * A null context makes this a no-op; a null or empty version deletes the key instead of
	 * storing it, so getVersion falls back to its default.
	 */
	public static void setVersion(Context context, String version) {
		if (context == null) {
			return;
		}

		createPreference(context);
		SharedPreferences.Editor editor = preferences.edit();

		if (TextUtils.isEmpty(version)) {
			editor.remove(KEY_VERSION);
		} else {
			editor.putString(KEY_VERSION, version);
		}

		editor.commit();
	}

	/**
	 * Returns null only for a null context; otherwise it returns the stored value, or the fixed
	 * default string when the key is absent.
	 */
	public static String getVersion(Context context) {
		if (context == null) {
			return null;
		}

		createPreference(context);
		return preferences.getString(KEY_VERSION, "1.0.0.4000");
	}
}
