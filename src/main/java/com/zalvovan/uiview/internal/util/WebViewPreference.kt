/*
 * Wraps two private SharedPreferences files for a configured file name. One is a main store for
 * string, int, long and per-player skip-count values. The other is a ".NotShowToday" store that
 * maps keys to the day they were dismissed. Instances are cached per file name, so callers go
 * through with(), and the context only matters when the instance is first created.
 */
package com.zalvovan.uiview.internal.util

import android.content.Context
import android.content.SharedPreferences
import com.zalvovan.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WebViewPreference private constructor(context: Context, private val config: Config) {
    data class Config(
        val fileName: String,
        val skipCountKey: String? = null
    )

    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        config.fileName, Context.MODE_PRIVATE)
    private val notShowTodayPrefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        config.fileName + ".NotShowToday", Context.MODE_PRIVATE)

    /**
     * Removes every string entry whose stored day differs from today; entries with non-string
     * values are left in place.
     */
    private fun removeStaleNotShowToday() {
        notShowTodayPrefs.all.forEach { (key, value) ->
            if (value !is String || value == today()) return@forEach
            println("Delete not use data")
            notShowTodayPrefs.edit().remove(key).apply()
        }
    }

    /**
     * Reads through the all map and toString, so a value saved by any put overload comes back as
     * text; for example, a stored Int 42 yields "42".
     */
    fun get(key: String, defValue: String): String = prefs.all[key]?.toString() ?: defValue

    /**
     * Parses the text form, so put(key, 42) followed by getLong(key, 0) gives 42, while a stored
     * "abc" falls back to defValue.
     */
    fun get(key: String, defValue: Int): Int = get(key, defValue.toString()).toIntOrNull() ?: defValue
    fun getLong(key: String, defValue: Long): Long = get(key, defValue.toString()).toLongOrNull() ?: defValue

    fun getSkipCount(playerId: String?): Long {
        if (config.skipCountKey.isNullOrEmpty()) {
            Log.w(TAG, "skipCountKey is empty")
            return 0
        }

        if (playerId.isNullOrEmpty()) {
            Log.w(TAG, "playerId is empty")
            return 0
        }

        // The per-player key is skipCountKey, an underscore and the player id, so "skip" with "p1"
        // reads "skip_p1"; an absent key gives 0.
        return prefs.getLong(config.skipCountKey + "_$playerId", 0)
    }

    fun isNotShowToday(key: String): Boolean {
        // The empty default never equals the eight-digit day string, so a key that was never saved
        // reports false.
        return notShowTodayPrefs.getString(key, "") == today()
    }

    fun put(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun put(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    fun saveNotShowToday(key: String?) {
        removeStaleNotShowToday()

        // A null key only prunes entries from earlier days.
        if (key != null) {
            notShowTodayPrefs.edit().putString(key, today()).apply()
        }
    }

    fun setSkipCount(playerId: String?, limitCount: Long) {
        if (config.skipCountKey.isNullOrEmpty()) {
            Log.w(TAG, "skipCountKey is empty")
            return
        }

        if (playerId.isNullOrEmpty()) {
            Log.w(TAG, "playerId is empty")
            return
        }

        val editor = prefs.edit()

        if (playerId.isEmpty()) {
            editor.remove(config.skipCountKey + "_$playerId").apply()
        } else {
            editor.putLong(config.skipCountKey + "_$playerId", limitCount).apply()
        }
    }

    companion object {
        private val TAG = WebViewPreference::class.java.name

        /**
         * Keyed by fileName alone, so a later Config with the same file name but another
         * skipCountKey gets the first instance and its config.
         */
        private val instances: HashMap<String, WebViewPreference> = HashMap()

        private fun today(): String {
            // Storing and comparing both use this local yyyyMMdd form, so a saved flag stops
            // matching once the device date changes.
            return SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        }

        fun getKitVersion(context: Context): String {
            return with(context, Config("ZalvovanS.WebView"))
                .get("ZalvovanS.WebViewVersion", "1.0.0")
        }

        fun saveKitVersion(context: Context, version: String) {
            with(context, Config("ZalvovanS.WebView")).apply {
                // An empty version clears the key, so getKitVersion falls back to "1.0.0".
                if (version.isEmpty()) {
                    remove("ZalvovanS.WebViewVersion")
                } else {
                    put("ZalvovanS.WebViewVersion", version)
                }
            }
        }

        fun with(context: Context, preferenceConfig: Config): WebViewPreference {
            if (instances[preferenceConfig.fileName] == null) {
                instances[preferenceConfig.fileName] = WebViewPreference(context, preferenceConfig)
            }

            return instances[preferenceConfig.fileName] ?: throw NullPointerException()
        }
    }
}
