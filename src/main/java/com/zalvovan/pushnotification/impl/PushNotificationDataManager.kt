/*
 * Persists push-notification settings in three private SharedPreferences files: one for general
 * push flags and tokens, one for a version string, and one for a notification ID counter. Every
 * setter writes with apply(), so the next read sees the new value at once while the disk write
 * happens in the background. Getters supply defaults when a key is absent.
 */
package com.zalvovan.pushnotification.impl

import android.content.Context
import android.content.SharedPreferences

internal class PushNotificationDataManager(context: Context) {

    private val pushPreferences: SharedPreferences
            = context.getSharedPreferences("marblePush.ko_Kr.real", Context.MODE_PRIVATE)
    private val zalvovanPreferences: SharedPreferences
            = context.getSharedPreferences("ZalvovanS.PN", Context.MODE_PRIVATE)
    private val notificationIdPreferences
            = context.getSharedPreferences("NotificationID", Context.MODE_PRIVATE)

    @get:JvmName("autoEnabled")
    var autoEnabled: Boolean
        set(value) { pushPreferences.edit().putBoolean("autoEnabled", value).apply() }
        get() = pushPreferences.getBoolean("autoEnabled", true)

    @get:JvmName("callRegister")
    var callRegister: Boolean
        set(value) { pushPreferences.edit().putBoolean("callRegister", value).apply() }
        get() = pushPreferences.getBoolean("callRegister", false)

    @get:JvmName("enabledForegroundGameNotification")
    var enabledForegroundGameNotification: Boolean
        set(value) { pushPreferences.edit().putBoolean("enabledForegroundGameNotification", value).apply() }
        get() = pushPreferences.getBoolean("enabledForegroundGameNotification", false)

    @get:JvmName("enabledForegroundLocalNotification")
    var enabledForegroundLocalNotification: Boolean
        set(value) { pushPreferences.edit().putBoolean("enabledForegroundLocalNotification", value).apply() }
        get() = pushPreferences.getBoolean("enabledForegroundLocalNotification", false)

    @get:JvmName("enabledForegroundNoticeNotification")
    var enabledForegroundNoticeNotification: Boolean
        set(value) { pushPreferences.edit().putBoolean("enabledForegroundNoticeNotification", value).apply() }
        get() = pushPreferences.getBoolean("enabledForegroundNoticeNotification", false)

    /**
     * Read-only here; it changes only through setNextNotificationID and reads as 0 until that has
     * been called.
     */
    val notificationID: Int
        get() = notificationIdPreferences.getInt("notificationId", 0)

    /**
     * Assigning null makes putString remove the key, so the getter falls back to "1.0.0.4000"
     * again.
     */
    var version: String?
        set(value) { zalvovanPreferences.edit().putString("ZalvovanS.PNVersion", value).apply() }
        get() = zalvovanPreferences.getString("ZalvovanS.PNVersion", "1.0.0.4000") ?: "1.0.0.4000"


    fun loadPushAllowFlag(playerID: String, defaultValue: Int): Int {
        // -1 marks a missing value in both lookups, so a stored -1 also ends in defaultValue.
        // Example: with no global key and "pushAllowFlag_p1" = 2, loading for p1 copies 2 into the
        // global key and returns 2; later calls for any player read 2 directly.
        var retAllowedNotification = pushPreferences.getInt("pushAllowFlag", -1)

        // 이전 버전 유저들에게는 player ID별 data 값이 존재.
        if (retAllowedNotification == -1) {
            val oldValueAllowedNotification = pushPreferences.getInt("pushAllowFlag_${playerID}", -1)
            if (oldValueAllowedNotification != -1) {
                pushPreferences.edit().putInt("pushAllowFlag", oldValueAllowedNotification).apply()
                retAllowedNotification = oldValueAllowedNotification
            }
        }

        if (retAllowedNotification == -1) {
            return defaultValue
        }

        return retAllowedNotification
    }


    fun loadPushInfo(): String? {
        return pushPreferences.getString("pushInfo", null)
    }


    fun loadRegistrationId(): String? {
        return pushPreferences.getString("gcmRegistrationId", null)
    }


    fun savePushAllowFlag(allowNotification: Int) {
        pushPreferences.edit().putInt("pushAllowFlag", allowNotification).apply()
    }


    fun savePushInfo(pushInfo: String) {
        pushPreferences.edit().putString("pushInfo", pushInfo).apply()
    }


    /**
     * A null ID removes the key, after which loadRegistrationId returns null.
     */
    fun saveRegistrationId(registrationId: String?) {
        pushPreferences.edit().putString("gcmRegistrationId", registrationId).apply()
    }


    fun setNextNotificationID(notificationId: Int) {
        notificationIdPreferences.edit().putInt("notificationId", notificationId).apply()
    }
}
