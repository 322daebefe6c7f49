/*
 * Keeps, per notice URL, the date string last saved for it in a private preferences file, and
 * reads or writes whole text files in the app's internal files directory. saveTransaction first
 * removes every entry whose stored date differs from today's yyyyMMdd string, then writes
 * noticeUrl to date. loadTransactions returns the stored date for a key, or an empty string. The
 * preferences handle is opened lazily and cached in a static field by the first call that passes a
 * Context. The two file helpers share no state with the preferences.
 */
package com.zalvovan.uiview.promotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PromotionDataManager {

	public static final String SETTING_FILENAME = "Promotion";
	/**
	 * Shared by all methods and null until createPreference runs, so removeNotUse may only be
	 * called after it.
	 */
	private static SharedPreferences preference = null;

	private static void createPreference(Context context) {
		if (preference == null) {
			preference = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
		}
	}

	/**
	 * Returns without writing when context is null or the JSON object has no entries.
	 */
	public static void saveTransaction(Context context, JSONObject popUpObject) {

		if (context == null || popUpObject.length() <= 0)
			return;

		createPreference(context);

		// The purge runs before the put, so the entry written here survives this call even when
		// its date is not today's string; the next save removes it.
		removeNotUse();

		// optString yields an empty string for a missing field, so a missing noticeUrl stores the
		// date under an empty key.
		String date = popUpObject.optString("date");
		String key = popUpObject.optString("noticeUrl");

		SharedPreferences.Editor editor = preference.edit();
		editor.putString(key, date);
		editor.commit();
	}

	public static String loadTransactions(Context context, String key) {

		String noticeHtml = "";
		if (true == TextUtils.isEmpty(key)) {
			return noticeHtml;
		}

		createPreference(context);

		noticeHtml = preference.getString(key, "");
		return noticeHtml;
	}

	/**
	 * Compares each stored value with the current date formatted as yyyyMMdd in the default locale
	 * and removes any value that differs, committing each removal on its own.
	 */
	private static void removeNotUse() {
		Map<String, ?> prefsMap = preference.getAll();
		Set<String> keySet = prefsMap.keySet();
		Iterator<String> it = keySet.iterator();

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		Date stdDate = new Date();
		String standardDate = simpleDateFormat.format(stdDate);

		while (true == it.hasNext()) {
			String key = it.next();
			String savedDate = preference.getString(key, "");
			if (!savedDate.equals(standardDate)) {
				System.out.println("Delete not use data");
				SharedPreferences.Editor editor = preference.edit();
				editor.remove(key);
				editor.commit();
			}

		}
	}
	
	/**
	 * Overwrites the file with the string's bytes in the platform default charset; any failure is
	 * printed and swallowed.
	 */
	public static void insertHtmlToDB(Context context, String fileName, String res) {
		try {
			File savedHtmlFile = new File(context.getFilesDir(), fileName);
			FileOutputStream fs = new FileOutputStream(savedHtmlFile);
			fs.write(res.getBytes());
			fs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the file is absent or reading throws; otherwise decodes the bytes with the
	 * same default charset insertHtmlToDB writes with.
	 */
	public static String getFileData(Context context, String fileName) {
		File file = new File(context.getFilesDir(), fileName);
		String result = null;
		if (file != null && true == file.exists()) {
			try {
				FileInputStream is = new FileInputStream(file);
				int size = (int) file.length();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();

				result = new String(buffer);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}
}
