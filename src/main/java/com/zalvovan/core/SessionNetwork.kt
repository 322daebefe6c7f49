/*
 * Requests a player's access token from the mobileauth service through NetworkHelper and passes
 * the result and any parsed JSON object to the caller's listener. refresh sends a PUT that carries
 * the current game token. signIn sends a GET to the same path without the token and can add
 * optional query parameters.
 */
package com.zalvovan.core

import android.net.Uri
import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject

object SessionNetwork {

    fun refresh(host: String,
                playerID: String,
                deviceKey: String,
                gameCode: String,
                gameToken: String,
                listener: (Result, JSONObject?) -> Unit) {
        val url = "${Uri.parse(host).buildUpon()
                .appendPath("mobileauth")
                .appendPath("v2")
                .appendPath("players")
                .appendPath(playerID)
                .appendPath("deviceKeys")
                .appendPath(deviceKey)
                .appendPath("accessToken")
                .build()}"

        NetworkHelper(url, "PUT", NetworkHelper.CONVERTER_JSON_OBJECT).run {
            addHeaders(hashMapOf(
                    "Accept" to "application/json",
                    "Content-Type" to "application/json",
                    "AccessToken" to gameToken,
                    "GameCode" to gameCode
            ))
            execute(listener)
        }
    }

    fun signIn(host: String,
               playerID: String,
               deviceKey: String,
               gameCode: String,
               nmDeviceKey: String?,
               countryCode: String?,
               adId: String?,
               listener: (Result, JSONObject?) -> Unit) {
        // This stays a builder rather than a string so the query parameters below can still be
        // added before build.
        val url = Uri.parse(host).buildUpon()
                .appendPath("mobileauth")
                .appendPath("v2")
                .appendPath("players")
                .appendPath(playerID)
                .appendPath("deviceKeys")
                .appendPath(deviceKey)
                .appendPath("accessToken")

        // Each parameter is added only when it is non-null, so nmDeviceKey "n", countryCode null
        // and adId "a" end in "?nmDeviceKey=n&adId=a".
        if (null != nmDeviceKey)
            url.appendQueryParameter("nmDeviceKey", nmDeviceKey)

        if (null != countryCode)
            url.appendQueryParameter("countryCode", countryCode)

        if (null != adId)
            url.appendQueryParameter("adId", adId)

        NetworkHelper(url.build().toString(), "GET", NetworkHelper.CONVERTER_JSON_OBJECT).run {
            addHeaders(hashMapOf(
                    "Accept" to "application/json",
                    "Content-Type" to "application/json",
                    "GameCode" to gameCode
            ))
            execute(listener)
        }
    }
}
