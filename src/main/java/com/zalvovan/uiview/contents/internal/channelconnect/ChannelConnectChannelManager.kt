/*
 * Tracks which channels the player has connected. It merges a list filled through channel connect
 * with channel names read as keys of a JSON object that the session holds from the auth server,
 * and it reads the server side again on every call.
 */
package com.zalvovan.uiview.contents.internal.channelconnect

import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import org.json.JSONException
import org.json.JSONObject

internal object ChannelConnectChannelManager {

    private val TAG = ChannelConnectChannelManager::class.java.name

    private val channelConnectChannels: ArrayList<String> = ArrayList()

    /**
     * Returns the shared list itself, so items that callers add show up in later calls.
     */
    fun getConnectedChannelsByChannelConnect(): ArrayList<String> {
        return this.channelConnectChannels
    }

    /**
     * Local channels come first, then server keys in the order keys() yields, joined with commas
     * and with no de-duplication. For example, local A with server B and C gives A,B,C, and no
     * channels at all gives an empty string.
     */
    fun getConnectedChannels(): String {
        val connectedChannels: ArrayList<String> = ArrayList()
        connectedChannels.addAll(this.channelConnectChannels)
        connectedChannels.addAll(getChannelsByAuthServer())

        return connectedChannels.joinToString(",")
    }

    fun isConnectedAnyChannel(): Boolean {
        return channelConnectChannels.isNotEmpty()
                || getChannelsByAuthServer().isNotEmpty()
    }

    @SuppressWarnings("deprecation")
    private fun getChannelsByAuthServer(): ArrayList<String> {
        val channels: ArrayList<String> = ArrayList()

        // A missing session or value counts as an empty object. Unparsable JSON is logged and
        // gives an empty list. Only keys are used, and empty keys are skipped.
        val value: String = SessionImpl.getInstance()?.connectedChannelsByAuthServer ?: "{}"
        val json: JSONObject? = try {
            JSONObject(value)
        } catch (e: JSONException) {
            Log.w(TAG, "connectedChannelsByServer : Failed json parsing")
            null
        }

        if (json != null) {
            val keys = json.keys()
            while (keys.hasNext()) {
                val key: String? = keys.next()
                if (!key.isNullOrEmpty()) {
                    channels.add(key!!)
                }
            }
        }

        return channels
    }
}
