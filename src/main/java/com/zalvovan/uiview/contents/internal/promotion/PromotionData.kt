/*
 * Turns the server's promotion response into PromotionData entries sorted by ascending priority,
 * and provides the response check that PromotionConfig also uses. parseWebViewJSONObject unwraps
 * the "promotion" object only when errorCode is 0. parseList reads its "webviews" array, and parse
 * maps each element, filling defaults for missing fields. Each entry gets its own random
 * trackingId when it is built.
 */
package com.zalvovan.uiview.contents.internal.promotion

import java.util.Collections
import java.util.Comparator
import java.util.Locale
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

data class PromotionData private constructor(val seq: Int,
                                                      val location: Int,
                                                      val url: String,
                                                      val priority: Int,
                                                      val exposureType: String,
                                                      val useNotShowToday: Boolean,
                                                      val contentsType: Int,
                                                      val endDate: Long) {
    /**
     * Declared in the body, so it is left out of equals, hashCode, toString and copy; every
     * instance, copies included, gets a fresh 32-character uppercase hex id.
     */
    val trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH)

    private class PromotionPriorityCompare : Comparator<PromotionData> {
        override fun compare(promotion1: PromotionData, promotion2: PromotionData): Int {
            val priority1 = promotion1.priority
            val priority2 = promotion2.priority

            return if (priority1 > priority2) 1 else if (priority1 < priority2) -1 else 0
        }
    }

    private class PriorityAscendingComparator : Comparator<PromotionData> {
        override fun compare(promotion1: PromotionData, promotion2: PromotionData): Int {
            val priority1 = promotion1.priority
            val priority2 = promotion2.priority

            return if (priority1 > priority2) 1 else if (priority1 < priority2) -1 else 0
        }
    }

    companion object {
        const val CONTENTS_TYPE_IMAGE = 0
        const val CONTENTS_TYPE_HTML = 1
        const val CONTENTS_TYPE_LINK = 2
        const val CONTENTS_TYPE_PURCHASE = 3

        private fun parse(jsonObject: JSONObject?): PromotionData {
            // A null element, which optJSONObject gives for a non-object entry, yields seq 0, url
            // "", exposureType PID and type -1. For a present object, optString gives "" when
            // exposureType is missing, so PID applies only to null elements.
            val seq = jsonObject?.optInt("seq") ?: 0
            val location = jsonObject?.optInt("location") ?: 0
            val url = jsonObject?.optString("url") ?: ""
            val priority = jsonObject?.optInt("priority") ?: 0
            val exposureType = jsonObject?.optString("exposureType") ?: "PID"

            val typeString = jsonObject?.optString("type") ?: ""
            // Matching is exact and case-sensitive, so "image" or an unknown value like "VIDEO"
            // becomes -1, which matches no CONTENTS_TYPE constant.
            val type: Int = when (typeString) {
                "IMAGE" -> CONTENTS_TYPE_IMAGE
                "HTML" -> CONTENTS_TYPE_HTML
                "LINK" -> CONTENTS_TYPE_LINK
                "PURCHASE" -> CONTENTS_TYPE_PURCHASE
                else -> -1
            }

            val endDateTime = jsonObject?.optLong("endDateTime") ?: 0L
            val todayEnable = jsonObject?.optBoolean("todayEnable") ?: false

            return PromotionData(seq, location, url, priority, exposureType, todayEnable, type, endDateTime)
        }

        @JvmStatic
        fun parseList(serverResponse: String): List<PromotionData>? {
            val webViewJSONObject = parseWebViewJSONObject(serverResponse)

            return webViewJSONObject?.let {
                val webviews = it.optJSONArray("webviews")
                val promotionList = arrayListOf<PromotionData>()
                // optJSONArray returns null when "webviews" is absent, so a missing array counts
                // as empty.
                for (i in 0 until (webviews?.length() ?: 0)) {
                    val jsonObject = webviews.optJSONObject(i)
                    promotionList.add(parse(jsonObject))
                }

                // Collections.sort is stable, so equal priorities keep server order; e.g.
                // priorities 3, 1, 3 become 1, 3, 3, with the two 3s in their original order.
                Collections.sort(promotionList, PriorityAscendingComparator())
                promotionList
            }
        }

        fun parseWebViewJSONObject(serverResponse: String): JSONObject? {
            var jsonObject: JSONObject? = null

            try {
                val responseJSON = JSONObject(serverResponse)
                // getInt throws when errorCode is missing or not numeric; that exception, like
                // malformed JSON or a missing promotion object, is caught and yields null. A
                // nonzero code also yields null.
                val errorCode = responseJSON.getInt("errorCode")

                if (errorCode == 0) {
                    jsonObject = responseJSON.getJSONObject("promotion")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return jsonObject
        }
    }
}
