/*
 * Builds and sends two mobileauth v2 requests: a GET that looks up a channel key for a channel
 * code, and a POST that links a player to a channel. Both build the path on the host with
 * Uri.Builder, which percent-encodes each segment. Both attach the same JSON and auth headers and
 * pass the request to NetworkHelper with the JSON object converter. Each callback turns a null
 * response into an empty JSONObject, so listeners never receive null.
 */
package com.zalvovan.auth

import android.net.Uri
import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper
import org.json.JSONException
import org.json.JSONObject

internal object ChannelNetwork {
    fun getChannel(
        host: String,
        gameCode: String,
        playerID: String,
        gameToken: String,
        channelCode: Int,
        channelKey: String,
        listener: (Result, JSONObject) -> Unit
    ) {
        // With channelCode 3 and channelKey abc, the path becomes
        // mobileauth/v2/channels/3/channelKeys/abc under the host.
        val url = Uri.parse(host).buildUpon()
            .appendPath("mobileauth")
            .appendPath("v2")
            .appendPath("channels")
            .appendPath(channelCode.toString())
            .appendPath("channelKeys")
            .appendPath(channelKey)
            .build().toString()

        NetworkHelper(url, "GET", NetworkHelper.CONVERTER_JSON_OBJECT).apply {
            addHeaders(
                mapOf(
                    "Accept" to "application/json",
                    "Content-Type" to "application/json",
                    "AccessToken" to gameToken,
                    "GameCode" to gameCode
                )
            )
            // The player ID is sent as a request parameter rather than in the path.
            val params = hashMapOf<String, String>()
            params["playerId"] = playerID
            execute(params) { result, response -> listener(result, response ?: JSONObject()) }
        }
    }

    fun setChannel(
        host: String,
        gameCode: String,
        playerID: String,
        deviceKey: String,
        gameToken: String,
        channelCode: Int,
        targetPlayerId: String,
        channelAccessToken: String?,
        additionalParams: Map<String, String>,
        listener: (Result, JSONObject) -> Unit
    ) {
        val url = Uri.parse(host).buildUpon()
            .appendPath("mobileauth")
            .appendPath("v2")
            .appendPath("players")
            .appendPath(playerID)
            .appendPath("channels")
            .appendPath(channelCode.toString())
            .build().toString()

        NetworkHelper(url, "POST", NetworkHelper.CONVERTER_JSON_OBJECT).apply {
            addHeaders(
                mapOf(
                    "Accept" to "application/json",
                    "Content-Type" to "application/json",
                    "AccessToken" to gameToken,
                    "GameCode" to gameCode
                )
            )
            // Fields go in this order, so an additionalParams entry named targetPlayerId,
            // deviceKey or nmDeviceKey replaces the earlier value.
            val p = JSONObject()
            try {
                p.put("targetPlayerId", targetPlayerId)
                p.put("deviceKey", deviceKey)
                // nmDeviceKey is sent only when a channel access token is given.
                channelAccessToken?.run { p.put("nmDeviceKey", channelAccessToken) }
                for ((key, value) in additionalParams) {
                    p.put(key, value)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            execute(p) { result, response -> listener(result, response ?: JSONObject()) }
        }
    }
}
