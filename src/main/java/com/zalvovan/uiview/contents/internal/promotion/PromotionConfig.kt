/*
 * Builds a promotion display configuration from the same server response that PromotionData reads.
 * It takes the "promotion" object only when the response's errorCode is 0, and returns null
 * otherwise.
 */
package com.zalvovan.uiview.contents.internal.promotion

import org.json.JSONException

data class PromotionConfig private constructor(val exposedDate: Long, val strokeColor: String?, val useDim: Boolean?) {
    companion object {
        @JvmStatic
        fun parse(serverResponse: String): PromotionConfig? {
            val webViewJSONObject = PromotionData.parseWebViewJSONObject(serverResponse)

            return webViewJSONObject?.let {
                val exposedDate = it.optLong("exposedDate")
                var strokeColor: String? = null
                var useDim: Boolean? = null

                // strokeColor and useDim stay null when their keys are absent or unreadable as
                // that type, while a missing exposedDate becomes 0.
                try {
                    strokeColor = it.getString("strokeColor")
                } catch (ignored: JSONException) {
                }

                try {
                    useDim = it.getBoolean("useDim")
                } catch (ignored: JSONException) {
                }

                PromotionConfig(exposedDate, strokeColor, useDim)
            }
        }
    }
}
