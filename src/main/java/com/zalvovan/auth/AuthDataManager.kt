/*
 * Stores sign-in data under fixed keys through one set and getValue pair and tells registered
 * listeners what changed. set walks the given key-value map and hands each entry to setValue.
 * setValue sends it to a private SharedPreferences file, to the default preferences for the
 * terms-of-service flag, or to in-memory fields. If anything changed, each listener is then called
 * once with the changed keys, the new values and the old values. Game token, cipher key list and
 * connected channels live only in this object's fields, while region, device key, country code,
 * world ID, player ID and session count are persisted.
 */
package com.zalvovan.auth

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import org.json.JSONArray

import java.util.Vector

object AuthDataManager {
    /**
     * Names under which setValue and getValue store persisted strings in the private file; the
     * public key names below are routing labels and, apart from the session count and unlisted
     * keys, are not the stored names.
     */
    private const val PREF_KEY_DEFAULT = "ZalvovanS.Auth"
    private const val KEY_REGION_DEFAULT = "ZalvovanS.Region"
    private const val KEY_DEVICE_KEY_DEFAULT = "ZalvovanS.DeviceKey"
    private const val KEY_JOINED_COUNTRY_CODE_DEFAULT = "ZalvovanS.JoinedCountryCode"
    private const val KEY_WORLD_ID_DEFAULT = "ZalvovanS.World"
    private const val KEY_PLAYER_ID_DEFAULT = "ZalvovanS.PlayerID"

    /**
     * Keys understood by set, setValue and getValue; any key not listed here is stored as a string
     * under its own name.
     */
    const val KEY_REGION: String = "region"
    const val KEY_DEVICE_KEY: String = "deviceKey"
    const val KEY_GAME_TOKEN: String = "gameToken"
    const val KEY_JOINED_COUNTRY_CODE: String = "joinedCountryCode"
    const val KEY_SHOWN_TERMS_OF_SERVICE: String = "shownTermsOfService"
    const val KEY_WORLD_ID: String = "worldID"
    const val KEY_PLAYER_ID: String = "playerID"
    const val KEY_CHARACTER_ID: String = "characterID"
    const val KEY_CIPHER_KEY_LIST: String = "cipherKeyList"
    const val KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER: String = "connectedChannelsByAuthServer"
    const val KEY_CREATED_SESSION_COUNT: String = "createdSessionCount"

    /**
     * Event codes that sendSessionEvent forwards to the SessionEventListener; this object does not
     * interpret them.
     */
    const val SESSION_EVENT_SIGNIN: Int = 1
    const val SESSION_EVENT_CREATE: Int = 2
    const val SESSION_EVENT_LOAD: Int = 3
    const val SESSION_EVENT_CONNECT: Int = 4

    /**
     * Replaced as a whole by setValue and copied before it is extended or returned, so no caller
     * holds this map itself.
     */
    private var connectedChannels: MutableMap<String, String>? = null
    private var cachedGameToken: String? = null
    private var cachedCipherKeyList: JSONArray? = null
    /**
     * Each listener receives the changed keys, new values and old values; notifyListeners works on
     * a snapshot, so a listener may add or remove listeners while being notified.
     */
    private val listeners = Vector<Function3<Set<String>, Map<String, Any?>, Map<String, Any?>, Unit>>()
    /**
     * Only one session listener is kept; setting another replaces it and null clears it.
     */
    private var sessionEventListener: SessionEventListener? = null

    /**
     * Every persisted value except the terms-of-service flags goes into this one private file.
     */
    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(
            PREF_KEY_DEFAULT,
            Context.MODE_PRIVATE
        )
    }

    fun addConnectedChannelsByAuthServer(
        context: Context,
        channelKey: String,
        channelUserID: String
    ) {
        // Channel keys without the substring "Key" are dropped silently, so "emailKey" is stored
        // but "email" is not.
        if (!channelKey.contains("Key")) {
            return
        }

        // Copying keeps the current map intact as the old value that set compares against and
        // reports; a repeated channel key overwrites the previous user ID.
        val channels = connectedChannels?.toMutableMap() ?: mutableMapOf()
        channels[channelKey] = channelUserID

        set(
            context,
            mapOf(KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER to channels)
        )
    }

    /**
     * A stored count of 4 becomes 5, and a missing count reads as 0, so the first call stores 1.
     */
    fun addCreatedSessionCount(context: Context) {
        val count = getCreatedSessionCount(context)
        setCreatedSessionCount(context, count + 1L)
    }

    fun addListener(listener: Function3<Set<String>, Map<String, Any?>, Map<String, Any?>, Unit>) {
        listeners.add(listener)
    }

    fun getCharacterID(context: Context): String? {
        return getValue(context, KEY_CHARACTER_ID) as? String
    }

    fun getCipherKeyList(context: Context): JSONArray? {
        return getValue(context, KEY_CIPHER_KEY_LIST) as? JSONArray
    }

    /**
     * Returns a copy, or null when no channels were set or the last value given was not a map.
     */
    fun getConnectedChannelsByAuthServer(context: Context): Map<String, String>? {
        return connectedChannels?.toMap()
    }

    /**
     * Never null, because getValue reads the count with a default of 0.
     */
    fun getCreatedSessionCount(context: Context): Long {
        return getValue(context, KEY_CREATED_SESSION_COUNT) as Long
    }

    fun getDeviceKey(context: Context): String? {
        return getValue(context, KEY_DEVICE_KEY) as? String
    }

    fun getGameToken(context: Context): String? {
        return getValue(context, KEY_GAME_TOKEN) as? String
    }

    fun getJoinedCountryCode(context: Context): String? {
        return getValue(context, KEY_JOINED_COUNTRY_CODE) as? String
    }

    fun getPlayerID(context: Context): String? {
        return getValue(context, KEY_PLAYER_ID) as? String
    }

    fun getRegion(context: Context): String? {
        return getValue(context, KEY_REGION) as? String
    }

    /**
     * Reads the default shared preferences, not the private file, under "TERMS_OF_SERVICE" plus
     * the player ID; any stored string, not only "TRUE", counts as shown.
     */
    fun getShownTermsOfService(
        context: Context,
        playerID: String
    ): Boolean {
        val string =
            PreferenceManager.getDefaultSharedPreferences(context).getString("TERMS_OF_SERVICE$playerID", null)

        return string != null
    }

    fun getWorldID(context: Context): String? {
        return getValue(context, KEY_WORLD_ID) as? String
    }

    fun removeListener(listener: Function3<Set<String>, Map<String, Any?>, Map<String, Any?>, Unit>) {
        listeners.remove(listener)
    }

    /**
     * Does nothing when no session listener is set.
     */
    fun sendSessionEvent(i: Int) {
        sessionEventListener?.onSessionChanged(i)
    }

    /**
     * Handles entries in the map's iteration order and notifies once for the whole batch, only if
     * at least one value differs from the one read before writing.
     */
    fun set(context: Context, values: Map<String, Any?>) {
        val oldValues = mutableMapOf<String, Any?>()
        val newValues = mutableMapOf<String, Any?>()
        val keys = mutableSetOf<String>()

        for (entry in values) {
            val key = entry.key
            val value = entry.value

            // Read before the write so the change check compares against the previous value.
            val oldValue = getValue(context, key)

            // Terms of service are recorded per player, using the player ID being set or the stored one
            if (key == KEY_SHOWN_TERMS_OF_SERVICE) {
                // The value under the terms key is never examined, so even false marks the player
                // as shown; with neither a player ID in the map nor a stored one, nothing is
                // recorded.
                val playerID =
                    if (values.containsKey(KEY_PLAYER_ID)) {
                        values[KEY_PLAYER_ID] as? String
                    } else {
                        getValue(context, KEY_PLAYER_ID) as? String
                    }

                if (playerID != null) {
                    setShownTermsOfService(context, playerID)
                }
            } else {
                setValue(context, key, value)
            }

            // Comparison uses equals, so strings and maps compare by content.
            if (value != oldValue) {
                newValues[key] = value
                oldValues[key] = oldValue
                keys.add(key)
            }
        }

        if (oldValues.isNotEmpty()) {
            notifyListeners(keys, newValues, oldValues)
        }
    }

    fun setCharacterID(context: Context, s: String?) {
        return set(
            context,
            mapOf(KEY_CHARACTER_ID to s)
        )
    }

    /**
     * Calls setValue directly, so a new cipher key list reaches no listener, unlike the setters
     * that go through set.
     */
    fun setCipherKeyList(context: Context, array: JSONArray?) {
        return setValue(
            context,
            KEY_CIPHER_KEY_LIST,
            array
        )
    }

    fun setConnectedChannelsByAuthServer(context: Context, map: Map<String, String>?) {
        return set(
            context,
            mapOf(KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER to map)
        )
    }

    fun setCreatedSessionCount(context: Context, l: Long) {
        return set(
            context,
            mapOf(KEY_CREATED_SESSION_COUNT to l)
        )
    }

    fun setDeviceKey(context: Context, s: String?) {
        return set(
            context,
            mapOf(KEY_DEVICE_KEY to s)
        )
    }

    fun setGameToken(context: Context, s: String?) {
        return set(
            context,
            mapOf(KEY_GAME_TOKEN to s)
        )
    }

    fun setJoinedCountryCode(context: Context, s: String?) {
        return set(
            context,
            mapOf(KEY_JOINED_COUNTRY_CODE to s)
        )
    }

    fun setPlayerID(context: Context, s: String?) {
        return set(
            context,
            mapOf(KEY_PLAYER_ID to s)
        )
    }

    fun setRegion(context: Context, s: String?) {
        return set(
            context,
            mapOf(KEY_REGION to s)
        )
    }

    fun setSessionEventListener(listener: SessionEventListener?) {
        sessionEventListener = listener
    }

    /**
     * apply updates the in-memory preferences at once, so getShownTermsOfService sees the flag
     * immediately while the disk write finishes later.
     */
    fun setShownTermsOfService(context: Context, playerID: String) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString("TERMS_OF_SERVICE$playerID", "TRUE")
            .apply()
    }

    fun setWorldID(context: Context, s: String?) {
        return set(
            context,
            mapOf(KEY_WORLD_ID to s)
        )
    }

    /**
     * For the persisted string keys a null or non-String value is written as null, which
     * SharedPreferences treats as removing the entry.
     */
    private fun setValue(context: Context, key: String, value: Any?) {
        when (key) {
            KEY_REGION -> {
                getPreferences(context)
                    .edit()
                    .putString(KEY_REGION_DEFAULT, value as? String)
                    .apply()
            }

            KEY_DEVICE_KEY -> {
                getPreferences(context)
                    .edit()
                    .putString(KEY_DEVICE_KEY_DEFAULT, value as? String)
                    .apply()
            }

            KEY_GAME_TOKEN -> {
                // In memory only; a non-String value clears the token.
                cachedGameToken = value as? String
            }

            KEY_JOINED_COUNTRY_CODE -> {
                getPreferences(context)
                    .edit()
                    .putString(KEY_JOINED_COUNTRY_CODE_DEFAULT, value as? String)
                    .apply()
            }

            KEY_WORLD_ID -> {
                getPreferences(context)
                    .edit()
                    .putString(KEY_WORLD_ID_DEFAULT, value as? String)
                    .apply()
            }

            KEY_PLAYER_ID -> {
                getPreferences(context)
                    .edit()
                    .putString(KEY_PLAYER_ID_DEFAULT, value as? String)
                    .apply()
            }

            KEY_CIPHER_KEY_LIST -> {
                cachedCipherKeyList = value as? JSONArray
            }

            // Only String-to-String entries survive, so a map with only non-String values yields
            // an empty map, while any non-map value, including null, sets the channels to null.
            KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER -> {
                if (value is Map<*, *>) {
                    val channels = mutableMapOf<String, String>()
                    for ((k, v) in value) {
                        if (k is String && v is String) {
                            channels[k] = v
                        }
                    }
                    connectedChannels = channels
                } else {
                    connectedChannels = null
                }
            }

            // Only a Long is written, under the public key name itself; an Int or null is ignored
            // and the stored count stays as it was.
            KEY_CREATED_SESSION_COUNT -> {
                (value as? Long)
                    ?.let {
                        it.toLong()
                    }
                    ?.also { longValue ->
                        getPreferences(context)
                            .edit()
                            .putLong(key, longValue)
                            .apply()
                    }
            }

            else -> {
                // Fallback for unlisted keys: stored as a string under the key's own name.
                getPreferences(context).edit()
                    .putString(key, value as? String)
                    .apply()
            }
        }
    }

    /**
     * Must stay in step with setValue key by key, since set uses it to get the old values it
     * reports.
     */
    private fun getValue(context: Context, key: String): Any? {
        return when (key) {
            KEY_REGION -> getPreferences(context)
                .getString(KEY_REGION_DEFAULT, null)

            KEY_DEVICE_KEY -> getPreferences(context)
                .getString(KEY_DEVICE_KEY_DEFAULT, null)

            KEY_GAME_TOKEN -> cachedGameToken

            KEY_JOINED_COUNTRY_CODE -> getPreferences(context)
                .getString(KEY_JOINED_COUNTRY_CODE_DEFAULT, null)

            KEY_WORLD_ID -> getPreferences(context)
                .getString(KEY_WORLD_ID_DEFAULT, null)

            KEY_PLAYER_ID -> getPreferences(context)
                .getString(KEY_PLAYER_ID_DEFAULT, null)

            KEY_CIPHER_KEY_LIST -> cachedCipherKeyList

            KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER -> connectedChannels

            KEY_CREATED_SESSION_COUNT -> getPreferences(context)
                .getLong(key, 0L)

            else -> getPreferences(context)
                .getString(key, null)
        }
    }

    private fun notifyListeners(
        changedKeys: Set<String>,
        newValues: Map<String, Any?>,
        oldValues: Map<String, Any?>
    ) {
        // Snapshot under the lock, then notify the most recently added listener first
        val listeners = synchronized(this) {
            listeners
                .toTypedArray()
        }

        for (i in listeners.indices.reversed()) {
            listeners[i](changedKeys, newValues, oldValues)
        }
    }

    interface SessionEventListener {
        fun onSessionChanged(event: Int)
    }
}
