/*
 * Keeps a per-player record of when promotions were shown, stored through PromotionPreference as
 * JSON nested location, then exposure id, then seq, then an array of exposure times.
 * migrateHistory first fetches the promotion list to learn each seq's location, then folds the two
 * older records into this shape and deletes them. updateHistory prunes long-expired seqs before
 * appending today's time per promotion. Every write goes through addHistory.
 */
package com.zalvovan.uiview.contents.internal.promotion

import com.zalvovan.Log
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import org.json.JSONArray
import org.json.JSONObject

object PromotionHistoryManager {
    private val TAG = PromotionHistoryManager::class.java.name
    private val promotionPreference: PromotionPreference by lazy {
        PromotionPreference.with(ActivityManager.getInstance().applicationContext)
    }

    /**
     * Falls back to an empty string when no player is signed in, so storage calls still get a
     * non-null key.
     */
    private val PlayerId: String
        get() = SessionImpl.getInstance().playerID ?: ""

    fun migrateHistory() {
        Log.d(TAG, "migrateHistory")

        val oldHistory1 = promotionPreference.getOldHistory1(PlayerId)
        val oldHistory2 = promotionPreference.getOldHistory2(PlayerId)

        if (oldHistory1.length() == 0 && oldHistory2.length() == 0) {
            Log.d(TAG, "oldHistory not exist")
            return
        }
        Log.d(TAG, "oldHistory1 : $oldHistory1")
        Log.d(TAG, "oldHistory2 : $oldHistory2")

        val webViewHistory = promotionPreference.getHistory(PlayerId)

        // Runs asynchronously; on a failed request or an unparsable list it returns early without
        // calling removeOldHistory, so the old records remain for a later call.
        PromotionNetwork.requestAllPromotion { result, response ->
            if (!result.isSuccess) {
                Log.w(TAG, "!result.isSuccess")
                return@requestAllPromotion
            }

            val promotionList = PromotionData.parseList(response ?: "") ?: run {
                Log.w(TAG, "promotionList == null")
                return@requestAllPromotion
            }

            //MakeLocationMap
            val seqLocationMap = HashMap<String, String>()
            // Old records hold only seq keys, so this map supplies each seq's location; seqs
            // missing from the current list are dropped below.
            for (promotion in promotionList) {
                seqLocationMap[promotion.seq.toString()] = promotion.location.toString()
            }

            // The first old format has no id level, so it is placed under the current player id,
            // replacing any entry oldHistory2 already has for that id.
            if (oldHistory1.length() != 0) {
                oldHistory2.put(PlayerId, oldHistory1)
            }

            val keysIterator = oldHistory2.keys()
            while (keysIterator.hasNext()) {
                val id = keysIterator.next()

                val oldIdHistory = oldHistory2.optJSONObject(id)

                val keysIterator2 = oldIdHistory.keys()
                while (keysIterator2.hasNext()) {
                    val seq = keysIterator2.next()
                    val exposedDateArray = oldIdHistory.optJSONArray(seq) ?: continue

                    val location = seqLocationMap[seq] ?: continue

                    // Appends rather than replaces, so dates already stored for the same location,
                    // id and seq are kept.
                    addHistory(webViewHistory, location, id, seq, exposedDateArray)
                }
            }

            Log.d(TAG, "history migrated : $webViewHistory")
            promotionPreference.setHistory(PlayerId, webViewHistory)
            promotionPreference.removeOldHistory(PlayerId)
        }
    }

    /**
     * Each call appends todayDate again, so two calls on one day record two entries.
     */
    fun updateHistory(webViewHistory: JSONObject, promotionList: List<PromotionData>, todayDate: Long) {
        Log.d(TAG, "updateHistory")

        removeExpiredHistory(webViewHistory, promotionList, todayDate)

        val nmCharacterId = NetworkExtensionCache.getInstance().get("NMCharacterID")
        // "PID" selects the player id and "CID" the cached NMCharacterID; any other type, or an
        // empty id, leaves that promotion unrecorded.
        val exposureTypeMap = hashMapOf("PID" to PlayerId, "CID" to nmCharacterId)

        for (promotion in promotionList) {
            val location = promotion.location.toString()
            val seq = promotion.seq.toString()
            val exposureId = exposureTypeMap[promotion.exposureType]
            if (exposureId.isNullOrEmpty()) {
                continue
            }

            this.addExposedDate(webViewHistory, location, exposureId, seq, todayDate)
        }

        promotionPreference.setHistory(PlayerId, webViewHistory)

        Log.d(TAG, "webViewHistory updated : \n$webViewHistory")
    }

    private fun removeExpiredHistory(webViewHistory: JSONObject, promotionList: List<PromotionData>, todayDate: Long) {
        Log.d(TAG, "removeExpiredHistory")

        // Stored end dates are merged with the list, so seqs no longer served still age out, and
        // the list's dates overwrite stored ones.
        val webViewEndDates = promotionPreference.getEndDate(PlayerId)
        for (promotion in promotionList) {
            webViewEndDates.put(promotion.seq.toString(), promotion.endDate)
        }

        val endDateIterator = webViewEndDates.keys()
        // 30 × 86,400,000 = 2,592,000,000, above Int.MAX_VALUE, so the product must be a Long.
        val monthMillis = 30 * (24 * 60 * 60 * 1000).toLong()
        while (endDateIterator.hasNext()) {
            val seq = endDateIterator.next()
            // With endDate 1,000,000,000,000 the cutoff is 1,002,592,000,000; any later todayDate
            // removes the seq.
            if (todayDate > webViewEndDates.optLong(seq) + monthMillis) {
                // remove endDate over a month
                val locationKeysIterator = webViewHistory.keys()
                while (locationKeysIterator.hasNext()) {
                    val locationKey = locationKeysIterator.next()
                    val idHistorys = webViewHistory.optJSONObject(locationKey) ?: continue

                    val idIterator = idHistorys.keys()
                    while (idIterator.hasNext()) {
                        val idKey = idIterator.next()
                        val removeHelper = idHistorys.optJSONObject(idKey) ?: continue
                        // Only the seq's array is removed; id and location objects left empty stay
                        // in the history.
                        removeHelper.remove(seq)
                    }
                }
                // Removing through the iterator avoids changing the key set mid-loop and stops the
                // seq being checked again.
                endDateIterator.remove()
                Log.d(TAG, "removed $seq")
            }
        }
        promotionPreference.setHistory(PlayerId, webViewHistory)
        promotionPreference.setEndDate(PlayerId, webViewEndDates)

        Log.d(TAG, "removeExpiredHistory complete webViewEndDates : $webViewEndDates")
        Log.d(TAG, "removeExpiredHistory complete webViewHistorys : $webViewHistory")
    }

    private fun addExposedDate(webViewHistory: JSONObject, location: String, exposureId: String, seq: String, exposedDate: Long) {
        val array = JSONArray().apply { put(exposedDate) }
        addHistory(webViewHistory, location, exposureId, seq, array)
    }

    /**
     * Builds each missing level before appending; values are copied with optLong, so non-numeric
     * ones become 0 and duplicates are kept.
     */
    private fun addHistory(webViewHistory: JSONObject, location: String, exposureId: String, seq: String, array: JSONArray) {
        if (!webViewHistory.has(location)) {
            webViewHistory.put(location, JSONObject())
        }

        val idHistorys = webViewHistory.optJSONObject(location)!!
        if (!idHistorys.has(exposureId)) {
            idHistorys.put(exposureId, JSONObject())
        }

        val webViewHistory2 = idHistorys.optJSONObject(exposureId)
        if (!webViewHistory2.has(seq)) {
            webViewHistory2.put(seq, JSONArray())
        }

        val exposuredHistory = webViewHistory2.optJSONArray(seq)!!
        for (i in 0 until array.length()) {
            exposuredHistory.put(array.optLong(i))
        }
    }
}
