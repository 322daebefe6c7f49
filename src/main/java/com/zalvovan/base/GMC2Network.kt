/*
 * Fetches service constants from the gmc2 v4 endpoint and reshapes the reply for the caller.
 * getConstants puts the service code and version in the path, and the locale, device time zone and
 * checksum in the query. It then passes a ResponseAdapter as the NetworkHelper callback, and the
 * adapter unpacks the JSON envelope into errorCode, errorMessage and resultData before calling the
 * listener.
 */
package com.zalvovan.base

import android.net.Uri
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject
import java.util.TimeZone

private class ResponseAdapter(
    private val listener: (Result, Int, String, JSONObject) -> Unit
) : (Result, JSONObject?) -> Unit {
    override fun invoke(result: Result, response: JSONObject?) {
        handleResponse(result, response ?: JSONObject())
    }

    private fun handleResponse(result: Result, response: JSONObject) {
        // Missing fields fall back to defaults: errorCode 0, an empty errorMessage and an empty
        // resultData, so a null response reaches the listener as (result, 0, "", {}).
        val errorCode = response.optInt("errorCode")
        val errorMessage = response.optString("errorMessage")
        val resultData = response.optJSONObject("resultData") ?: JSONObject()

        listener(result, errorCode, errorMessage, resultData)
    }
}

internal class GMC2Network {
    companion object {
        /**
         * 서비스 상수 가져오기.
         */
        fun getConstants(
            host: String,
            configuration: PlatformDetails.Configuration,
            checksum: String?,
            listener: (Result, Int, String, JSONObject) -> Unit
        ) {
            val url = Uri.parse(host).buildUpon()
                .appendPath("gmc2")
                .appendPath("v4")
                .appendPath("constants")
                .appendPath(configuration.serviceCode)
                .appendPath("versions")
                .appendPath(configuration.version)
                .appendQueryParameter("localeCode", configuration.localeCode)
                .appendQueryParameter("timezone", TimeZone.getDefault().id)
                .appendQueryParameter("checksum", checksum)
                .build()
                .toString()

            Log.d("GMC2Network", "getConstants: $url")

            NetworkHelper(url, "GET", NetworkHelper.CONVERTER_JSON_OBJECT).apply {
                addHeaders(
                    mapOf("Accept" to "application/json", "GameCode" to configuration.gameCode)
                )

                execute(ResponseAdapter(listener))
            }
        }
    }
}
