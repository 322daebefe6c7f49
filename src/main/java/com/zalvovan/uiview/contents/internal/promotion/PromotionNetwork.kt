/*
 * Sends promotion lookups to the server as a JSON POST. Both public entry points go through
 * postRequest. It reads the base URL from the session, appends a "v1" path segment, builds a
 * parameter object from session, cache and configuration values, and hands it with the caller's
 * listener to an HttpAsyncTask. The listener gets a Result and the response body as a string. When
 * no URL is configured, the listener is called at once with code -1 and an empty body, and no
 * request is sent.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.net.Uri
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

object PromotionNetwork {
    private val TAG = PromotionNetwork::class.java.name

    private fun postRequest(location: Int?, exposureData: JSONArray?, listener: (Result, String?) -> Unit) {
        val promotionUrl = SessionImpl.getInstance().getUrl("promotionUrl")
        // PromotionRequester treats code -1 apart from other unsuccessful results, so this early
        // exit reaches its caller as a distinct result.
        if (promotionUrl == null || promotionUrl.isEmpty()) {
            Log.w(TAG, "promotionUrl is empty")
            listener(Result(-1, "promotionUrl is null or empty"), "")
            return
        }

        // appendPath adds one segment, so a promotionUrl whose path is /promo yields a request
        // path of /promo/v1.
        val endPoint = Uri.parse(promotionUrl)
            .buildUpon()
            .appendPath("v1")
            .build()
            .toString()

        val session = SessionImpl.getInstance()
        val params = JSONObject()
        // Each optional value is added only when it is non-null and non-empty, so the server sees
        // the key missing rather than blank. A JSONException is only printed, and the request is
        // still sent with whatever keys were set before it.
        try {
            // Locale.toString gives the underscore form, such as en_US.
            params.put("language", Locale.getDefault().toString())
            // location is null only from requestAllPromotion, so that request carries no location
            // key.
            if (location != null) {
                params.put("location", location)
            }

            val playerID = session.getPlayerID()
            if (!playerID.isNullOrEmpty()) {
                params.put("playerId", playerID)
            }

            val characterId = NetworkExtensionCache.getInstance().get("NMCharacterID")
            if (!characterId.isNullOrEmpty()) {
                params.put("characterId", characterId)
            }

            val market = Configuration.getMarket()
            if (!market.isNullOrEmpty()) {
                params.put("market", market)
            }

            val world = session.getWorld()
            if (!world.isNullOrEmpty()) {
                params.put("world", world)
            }

            val countryCode = session.getCountryCode()
            if (!countryCode.isNullOrEmpty()) {
                params.put("countryCode", countryCode)
            }

            val joinedCountryCode = session.getJoinedCountryCode()
            if (!joinedCountryCode.isNullOrEmpty()) {
                params.put("joinedCountryCode", joinedCountryCode)
            }

            val region = session.getRegion()
            if (!region.isNullOrEmpty()) {
                params.put("region", region)
            }

            // exposureData is sent as a nested array under one key, not flattened into the
            // parameters.
            if (exposureData != null) {
                params.put("exposureData", exposureData)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val httpTask = HttpAsyncTask(endPoint, "POST")
        httpTask.addHeader("GameCode", Configuration.getGameCode())
        httpTask.addHeader("Accept", "application/json")
        httpTask.addHeader("Content-Type", "application/json")
        httpTask.execute(params, listener)
    }

    /**
     * Sends neither location nor exposure data, so the server gets only the session and
     * configuration fields.
     */
    fun requestAllPromotion(listener: (Result, String?) -> Unit) {
        Log.d(TAG, "requestAllPromotion")
        postRequest(null, null, listener)
    }

    fun requestLocationPromotion(location: Int, exposureData: JSONArray, listener: (Result, String?) -> Unit) {
        Log.d(TAG, "requestLocationPromotion : $location")
        postRequest(location, exposureData, listener)
    }
}
