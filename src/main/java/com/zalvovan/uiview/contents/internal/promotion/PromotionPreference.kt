/*
 * Reads and writes per-pid promotion records, stored as JSON strings in a WebViewPreference set up
 * with PromotionGlobal.preferenceConfig. Each key is a fixed prefix followed by the pid. The
 * current history uses the open_history3 prefix, while the open_history and open_history2 entries
 * can still be read and removed. Every getter returns an empty JSONObject when the stored value is
 * missing, because the default "" fails to parse, or when it is malformed.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.content.Context
import com.zalvovan.uiview.contents.PromotionGlobal
import com.zalvovan.uiview.internal.util.WebViewPreference
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from with(), and each call builds a new one.
 */
class PromotionPreference private constructor(private val context: Context) {

    val preference: WebViewPreference = WebViewPreference.with(context, PromotionGlobal.preferenceConfig)

    /**
     * Read on every access from a separate shared-preferences file through the application
     * context; null when no list is stored.
     */
    val skuList: String?
        get() = context.applicationContext
            .getSharedPreferences("ZalvovanS.IAP", Context.MODE_PRIVATE)
            .getString("NM_IAP_SKU_LIST", null)

    fun getEndDate(pid: String): JSONObject {
        return try {
            JSONObject(preference.get("Promotion_end_date_$pid", ""))
        } catch (e: JSONException) {
            JSONObject()
        }
    }

    fun getHistory(pid: String): JSONObject {
        return try {
            JSONObject(preference.get("Promotion_open_history3_$pid", ""))
        } catch (e: JSONException) {
            JSONObject()
        }
    }

    fun getOldHistory1(pid: String): JSONObject {
        return try {
            JSONObject(preference.get("Promotion_open_history_$pid", ""))
        } catch (e: JSONException) {
            JSONObject()
        }
    }

    fun getOldHistory2(pid: String): JSONObject {
        return try {
            JSONObject(preference.get("Promotion_open_history2_$pid", ""))
        } catch (e: JSONException) {
            JSONObject()
        }
    }

    /**
     * The key is passed through unchanged; PromotionRequester passes a promotion URL here.
     */
    fun isNotShowToday(key: String): Boolean {
        return preference.isNotShowToday(key)
    }

    /**
     * Removes both older history formats, leaving the open_history3 entry and the end date in
     * place.
     */
    fun removeOldHistory(pid: String) {
        preference.remove("Promotion_open_history_$pid")
        preference.remove("Promotion_open_history2_$pid")
    }

    /**
     * Replaces the whole stored object for this pid; nothing is merged.
     */
    fun setEndDate(pid: String, webViewHistory: JSONObject) {
        preference.put("Promotion_end_date_$pid", webViewHistory.toString())
    }

    fun setHistory(pid: String, webViewHistory: JSONObject) {
        preference.put("Promotion_open_history3_$pid", webViewHistory.toString())
    }

    companion object {
        /**
         * This is the prefix alone, without the pid suffix that the methods above append.
         */
        const val KEY_OPEN_HISTORY2 = "Promotion_open_history2"

        @JvmStatic
        fun with(context: Context): PromotionPreference {
            return PromotionPreference(context)
        }
    }
}
