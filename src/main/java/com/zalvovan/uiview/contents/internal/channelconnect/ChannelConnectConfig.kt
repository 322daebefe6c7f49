/*
 * Reads channel connect settings from a JSON string that the session stores under channelViewConf,
 * and builds the channel reward page address from the session, the locale, the cached character ID
 * and the connected channels. Every getter parses the JSON again, so changes in the session show
 * up at once.
 */
package com.zalvovan.uiview.contents.internal.channelconnect

import com.zalvovan.Configuration
import com.zalvovan.cache.LogExtensionCache
import com.zalvovan.core.SessionImpl
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

internal object ChannelConnectConfig {

    @Suppress("SameParameterValue")
    private fun getIntConfig(key: String, defaultValue: Int): Int {
        return getConfigJson()?.optInt(key, defaultValue) ?: defaultValue
    }

    @Suppress("SameParameterValue")
    private fun getBooleanConfig(key: String, defaultValue: Boolean): Boolean {
        return getConfigJson()?.optBoolean(key, defaultValue) ?: defaultValue
    }

    /**
     * Returns null when the session or the channelViewConf value is absent or is not valid JSON,
     * which makes every getter fall back to its default.
     */
    private fun getConfigJson(): JSONObject? {
        val url: String? = SessionImpl.getInstance()?.getUrl("channelViewConf") ?: return null

        var json: JSONObject?
        try {
            json = JSONObject(url!!)
        } catch (e: JSONException) {
            e.printStackTrace()
            json = null
        }

        return json
    }

    //region Cache

    fun isDefaultLocationEnabled(): Boolean {
        return getBooleanConfig("defaultPopupEnable", false)
    }

    fun getMaxDefaultLocationCount(): Int {
        return getIntConfig("maxDefaultPopupCount", 3)
    }

    fun isGuestLocationEnabled(): Boolean {
        return getBooleanConfig("guestPopupEnable", false)
    }

    fun getChannelConnectDomain(): String {
        return SessionImpl.getInstance()?.getUrl("channel_connect_url") ?: ""
    }

    /**
     * With no channel_connect_url the result is an empty string. Otherwise a domain D gives
     * D/channelreward?gameCode=...&playerId=...&localeCode=...&os=AOS, where localeCode is the
     * default Locale's text, such as en_US. characterId is added only when the cache holds a
     * non-empty one, and channels only when any are connected.
     */
    fun getChannelConnectUrl(): String {
        if (getChannelConnectDomain().isEmpty()) {
            return ""
        }

        val builder = StringBuilder()
        builder.append(getChannelConnectDomain())
        builder.append("/channelreward")
        builder.append("?gameCode=").append(Configuration.getGameCode())
        builder.append("&playerId=").append(SessionImpl.getInstance().playerID)
        builder.append("&localeCode=").append(Locale.getDefault())
        builder.append("&os=").append("AOS")

        val characterId = getCharacterId()
        if (characterId.isNullOrEmpty()) {
            // do notthing
        } else {
            builder.append("&characterId=").append(characterId)
        }
        val channels = ChannelConnectChannelManager.getConnectedChannels()
        if (channels.isNotEmpty()) {
            builder.append("&channels=").append(channels)
        }

        return builder.toString()
    }

    fun getCharacterId(): String? {
        return LogExtensionCache.getInstance().get("I_NMCharacterID")
    }

    //endregion
}
