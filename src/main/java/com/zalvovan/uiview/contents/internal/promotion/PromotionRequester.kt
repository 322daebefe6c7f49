/*
 * Fetches promotions for one location and reports the outcome through OnResponsePromotionListener.
 * requestPromotion loads the current player's stored history and turns it into exposure data for
 * the request. In the callback it maps failures to WebViewResult codes, parses the list, keeps
 * entries for the requested location that are not suppressed for today, and parses the config from
 * the same body. When the config has a positive exposedDate, the history is updated through
 * PromotionHistoryManager before the listener gets RESULT_OK. On every failure branch the listener
 * gets null for both the list and the config.
 */
package com.zalvovan.uiview.contents.internal.promotion

import com.zalvovan.Log
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.PromotionGlobal
import org.json.JSONArray
import org.json.JSONObject

object PromotionRequester {
    private val TAG = PromotionRequester::class.java.name

    interface OnResponsePromotionListener {
        fun onResponse(result: WebViewResult, promotionList: List<PromotionData>?, config: PromotionConfig?)
    }

    private fun getPlayerId(): String = SessionImpl.getInstance().getPlayerID() ?: ""

    /**
     * Lazy, so the application context is fetched on first use rather than when the object is
     * initialized.
     */
    private val promotionPreference: PromotionPreference by lazy {
        PromotionPreference.with(ActivityManager.getInstance().applicationContext)
    }

    fun requestPromotion(location: Int, isDeepLink: Boolean, listener: OnResponsePromotionListener) {
        Log.d(TAG, "requestPromotion")
        // The same history object is later handed to updateHistory, so the update starts from what
        // was read before the request.
        val webViewHistory = promotionPreference.getHistory(getPlayerId())

        val exposureData = buildExposureData(location, webViewHistory)

        PromotionNetwork.requestLocationPromotion(
            location,
            exposureData
        ) { result, response ->
            if (result.code == -1) {
                listener.onResponse(WebViewResult.create(2, PromotionGlobal.contentsCode), null, null)
                return@requestLocationPromotion
            }
            // Any other unsuccessful result is reported as 13.
            if (!result.isSuccess) {
                listener.onResponse(
                    WebViewResult.create(13, PromotionGlobal.contentsCode),
                    null,
                    null
                )
                return@requestLocationPromotion
            }

            // A null body is parsed as "", and a null list from parseList is reported as 14.
            val allPromotionList = PromotionData.parseList(response ?: "")
            Log.d(TAG, "allPromotionList\n[${allPromotionList?.joinToString(", ")}]")
            if (allPromotionList == null) {
                listener.onResponse(
                    WebViewResult.create(14, PromotionGlobal.contentsCode),
                    null,
                    null
                )
                return@requestLocationPromotion
            }

            // An empty list after filtering is reported as its own result, and the config is not
            // parsed.
            val promotionList = filterPromotions(location, allPromotionList, isDeepLink)

            if (promotionList.isEmpty()) {
                listener.onResponse(
                    WebViewResult.create(WebViewResult.RESULT_CODE_PROMOTION_EMPTY_PROMOTION, PromotionGlobal.contentsCode),
                    null,
                    null
                )
                return@requestLocationPromotion
            }

            // The config is parsed from the same full body. If it is null, the history is left
            // unchanged and the listener still gets RESULT_OK with a null config.
            val promotionConfig = PromotionConfig.parse(response ?: "")
            Log.d(TAG, "promotionConfig\n$promotionConfig")

            if (promotionConfig != null) {
                val exposedDate = promotionConfig.exposedDate
                if (exposedDate > 0) {
                    PromotionHistoryManager.updateHistory(webViewHistory, promotionList, exposedDate)
                }
            }

            listener.onResponse(WebViewResult.RESULT_OK, promotionList, promotionConfig)
        }
    }

    // One entry per id (player and character) with the exposure dates recorded for this location
    private fun buildExposureData(location: Int, webViewHistory: JSONObject): JSONArray {
        val exposureData = JSONArray()
        // The map always has these two distinct keys, so the array always has two entries, with an
        // empty id when one is unknown.
        val gidPairs = mapOf(
            "playerId" to getPlayerId(),
            "characterId" to (NetworkExtensionCache.getInstance().get("NMCharacterID") ?: "")
        )

        for ((key, gid) in gidPairs) {
            // The stored history is shaped location, then id, then seq, then an array of dates.
            // For example, {"3":{"p1":{"12":D}}} with location 3 and player p1 yields
            // {"playerId":"p1","exposures":[{"seq":12,"dates":D}]}.
            val promoInfo = webViewHistory.optJSONObject("$location")
            val history: JSONObject? = promoInfo?.optJSONObject(gid)

            val exposures = JSONArray()
            history?.keys()?.let { seqIterator -> 
                while (seqIterator.hasNext()) {
                    val item = JSONObject()
                    val seq = seqIterator.next()
                    // A seq whose value is not an array is skipped, and a non-numeric seq key is
                    // sent as 0.
                    history.optJSONArray(seq)?.let { dates ->
                        item.put("seq", seq.toIntOrNull() ?: 0)
                        item.put("dates", dates)
                        exposures.put(item)
                    }
                }
            }

            // An id with no history still produces an entry, with an empty exposures array.
            val gidData = JSONObject()
            gidData.put(key, gid)
            gidData.put("exposures", exposures)
            exposureData.put(gidData)
        }

        return exposureData
    }

    /**
     * Keeps the server's order and drops entries for other locations.
     */
    internal fun filterPromotions(location: Int, list: List<PromotionData>, isDeepLink: Boolean): List<PromotionData> {
        val filteredList = mutableListOf<PromotionData>()
        for (promotion in list) {
            if (location != promotion.location) {
                Log.w(TAG, "${promotion.seq} not available : !isSameLocation")
                continue
            }
            // Deep links skip the not-show-today check, so a promotion suppressed for today still
            // shows when opened this way.
            if (!isDeepLink && isSuppressedToday(promotion)) {
                Log.w(TAG, "${promotion.seq} not available : !isDeepLink && isNotShowToday(promotion)")
                continue
            }
            Log.i(TAG, "${promotion.seq} available : image")

            filteredList.add(promotion)
        }

        return filteredList
    }

    private fun isSuppressedToday(promotion: PromotionData): Boolean {
        // Suppression is keyed on the promotion URL, so promotions that share a URL are suppressed
        // together.
        return promotionPreference.isNotShowToday(promotion.url)
    }
}
