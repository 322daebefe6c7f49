package net.zalvovan.m.billing.raven.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * An helper class for convenient use of {@link SharedPreferences}
 */
public class PreferencesManager {
	/**
	 * Cache of named preference objects keyed by file name; entries are never removed, and the
	 * default (unnamed) preferences are not cached here.
	 */
	private static Map<String, SharedPreferences> preferencesFactory = new HashMap<String, SharedPreferences>();

	/**
	 * Create {@link SharedPreferences} object with the given <var>fileName</var> parmeter
	 * 
	 * @param context A context
	 * @param fileName Name of the shared preference file
	 * @return {@link SharedPreferences} object
	 */
	public static SharedPreferences create(Context context, String fileName) {
		SharedPreferences preference = null;

		if (context == null)
			return null;

		// A null or empty fileName selects the app's default preferences instead of a named file.
		if (!TextUtils.isEmpty(fileName)) {
			// The first call for a name fixes the cached object; later calls return it even if a
			// different context is passed.
			if (!preferencesFactory.containsKey(fileName)) {
			    preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
				preferencesFactory.put(fileName, preference);
			} else {
				preference = preferencesFactory.get(fileName);
			}
		} else {
		    preference = PreferenceManager.getDefaultSharedPreferences(context);
		}

		return preference;
	}

	/**
	 * Read the value of given <var>key</var> from {@link SharedPreferences}
	 * 
	 * @param preference Usually, it is derived from {@link Context#getSharedPreferences(String, int)}
	 * @param key The key of value you want to read
	 * @return (String) the value
	 */
	public static String read(SharedPreferences preference, String key) {
		// A missing key reads as "", so callers cannot tell an absent key from a cleared one; null
		// only means there was no preferences object.
		return preference != null ? preference.getString(key, "") : null;
	}

	/**
	 * Clear the value of given <var>key</var> in {@link SharedPreferences}
	 * 
	 * @param preference Usually, it is derived from {@link Context#getSharedPreferences(String, int)}
	 * @param key The key of value you want to delete
	 * @return (Boolean) true, success <br>false, fail
	 */
	public static boolean clear(SharedPreferences preference, String key) {
		boolean success = false;

		if (preference != null) {
			SharedPreferences.Editor editor = preference.edit();
			// Clearing writes "" rather than removing the key, so the entry stays and reads back
			// as "".
			editor.putString(key, "");
            // commit() writes synchronously; its result is ignored, so true only means a
            // preferences object existed.
            editor.commit();
			success = true;
		}

		return success;
	}

	/**
	 * Update the value of given <var>key</var> in {@link SharedPreferences}
	 * 
	 * @param preference Usually, it is derived from {@link Context#getSharedPreferences(String, int)}
	 * @param key The key of value you want to write
	 * @param data The value for the <var>key</var>
	 * @return (Boolean) true, success <br>false, fail
	 */
	public static boolean update(SharedPreferences preference, String key, String data) {
		boolean success = false;

		if (preference != null) {
			SharedPreferences.Editor editor = preference.edit();
			editor.putString(key, data);
            // As with clear, the commit result is ignored and true is returned whenever preference
            // is non-null.
            editor.commit();
			success = true;
		}

		return success;
	}

	/**
	 * Read the value of given <var>key</var> from {@link SharedPreferences}
	 * 
	 * @param context A context
	 * @param prefName The name of shared preferences
	 * @param key The key of value you want to read
	 * @return (String) the value
	 */
	public static String read(Context context, String prefName, String key) {
		// A null context makes create return null, so this returns null rather than "".
		return PreferencesManager.read(create(context, prefName), key);
	}

	/**
	 * Clear the value of given <var>key</var> in {@link SharedPreferences}
	 * 
	 * @param context A context
	 * @param prefName The name of shared preferences
	 * @param key The key of value you want to delete
	 * @return (Boolean) true, success <br>false, fail
	 */
	public static boolean clear(Context context, String prefName, String key) {
		return PreferencesManager.clear(create(context, prefName), key);
	}

	/**
	 * Update a value of given <var>key</var> in {@link SharedPreferences}
	 * 
	 * @param context A context
	 * @param prefName The name of shared preferences
	 * @param key The key of value you want to write
	 * @param data The value for the <var>key</var>
	 * @return (Boolean) true, success <br>false, fail
	 */
	public static boolean update(Context context, String prefName, String key, String data) {
		return PreferencesManager.update(create(context, prefName), key, data);
	}
}
