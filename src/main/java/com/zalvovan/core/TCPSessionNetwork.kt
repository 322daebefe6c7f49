/*
 * Asks the session service for a session group with an HTTP GET, sending the tls flag as the query
 * string, e.g. "?tls=true", and the player, token and game code as headers. The listener receives
 * the result and any JSON object.
 */
package com.zalvovan.core

import android.net.Uri
import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject

class TCPSessionNetwork {

    companion object {
        /**
         * This is the first path segment of the request URL.
         */
        const val SERVICE_NAME = "session"
    }

    fun sessionGroup(host: String, tls: Boolean, playerID: String, gameToken: String, gameCode: String, listener: (Result, JSONObject?) -> Unit) {
        val url = "${Uri.parse(host).buildUpon()
                .appendPath(SERVICE_NAME)
                .appendPath("v2")
                .appendPath("sessionGroup")
                .appendQueryParameter("tls", tls.toString())
                .build()}"

        NetworkHelper(url, "GET", NetworkHelper.CONVERTER_JSON_OBJECT).run {
            addHeaders(hashMapOf(
                    "Accept" to "application/json",
                    "PlayerID" to playerID,
                    "AccessToken" to gameToken,
                    "GameCode" to gameCode
            ))
            execute(listener)
        }
    }
}
