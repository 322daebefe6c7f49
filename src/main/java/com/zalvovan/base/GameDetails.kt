/*
 * Stores game settings as strings in the private SharedPreferences file ZalvovanS.Game and tells
 * registered listeners when a value changes. set reads the old value and writes the new one. It
 * notifies listeners only if the two differ, passing context, key, new value and old value.
 */
package com.zalvovan.base

import android.content.Context
import android.content.SharedPreferences
import java.util.Vector

/**
 * 게임 세부 정보.
 */
object GameDetails {
    private val listeners = Vector<(Context, String, String?, String?) -> Unit>()
    private fun getPreferences(context: Context, name: String): SharedPreferences {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    /**
     * 게임 설정 variation 리스너 추가.
     *
     * @param listener 리스너
     */
    fun addListener(listener: (Context, String, String?, String?) -> Unit) {
        listeners.add(listener)
    }

    /**
     * 게임 설정 variation 리스너 제거.
     *
     * @param listener 리스너
     */
    public fun removeListener(listener: (Context, String, String?, String?) -> Unit) {
        listeners.remove(listener)
    }

    const val KEY_LANGUAGE = "language"

    private fun notifyListeners(
        context: Context,
        key: String,
        value: String?,
        oldValue: String?
    ) {
        // Listeners are called on a copy, so a listener may add or remove listeners during its
        // callback; they run from the last added to the first.
        val rs = synchronized(this) {
            listeners.toTypedArray()
        }
        var i = rs.size

        while (--i >= 0) {
            rs[i](context, key, value, oldValue)
        }
    }

    fun get(context: Context, key: String): String? {
        return try {
            getPreferences(
                context,
                "ZalvovanS.Game"
            ).getString(key, null)
        } catch (e: ClassCastException) {
            null
        }
    }

    fun set(context: Context, key: String, value: String?) {
        val oldValue = get(context, key)

        getPreferences(context, "ZalvovanS.Game").edit().apply {
            putString(key, value)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so listeners already see the new value through get.
            apply()
        }

        if (oldValue != value) {
            notifyListeners(context, key, value, oldValue)
        }
    }

}
