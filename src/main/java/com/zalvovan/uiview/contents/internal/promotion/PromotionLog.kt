/*
 * Sends promotion popup events (show, click, close) as platform logs, each with the same base
 * fields taken from a PromotionData. sendShowLog stores the show time that sendCloseLog uses for
 * RemainTime, so a close is meant to follow its show. A null promotion only writes a debug line
 * and sends nothing.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.content.Context
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.LogImpl

object PromotionLog {
    private val TAG = PromotionLog::class.java.name

    /**
     * Shared across calls and stays 0 until the first show, so a close sent before any show
     * reports RemainTime equal to the current epoch millis.
     */
    private var lastShowTime: Long = 0

    /**
     * sendClickLog forwards its clickType Int as click_type without checking it against these
     * codes.
     */
    const val CLICK_TYPE_DEFAULT = 1
    const val CLICK_TYPE_SHOW = 2
    const val CLICK_TYPE_RUN_GAME = 3
    const val CLICK_TYPE_DEEPLINK = 4
    const val CLICK_TYPE_PURCHASE = 5
    const val CLICK_TYPE_ERROR_VIEW = 6

    /**
     * sendCloseLog likewise sends closeType unchecked.
     */
    const val CLOSE_TYPE_DEFAULT = 1
    const val CLOSE_TYPE_NOT_SHOW_TODAY = 2
    const val CLOSE_TYPE_DEEPLINK = 3
    const val CLOSE_TYPE_RUN_GAME = 4

    /**
     * 프로모션 클릭 로그
     * @param promotion
     * @param viewIndex
     * @param clickType
     */
    fun sendClickLog(promotion: PromotionData?, viewIndex: Int, clickType: Int, productCode: String = "") {
        // productCode defaults to an empty string, so every click log carries the key.
        promotion?.let {
            // today_option is 1 when the promotion uses "not show today" and 2 otherwise;
            // view_order is 1-based, so viewIndex 0 is sent as 1.
            val contents = hashMapOf<String, Any>(
                    "GameCode" to Configuration.getGameCode(),
                    "Location" to it.location,
                    "PopupKey" to it.seq,
                    "today_option" to if (it.useNotShowToday) 1 else 2,
                    "view_order" to viewIndex.plus(1),
                    "contents_type" to it.contentsType,
                    "trackingId" to it.trackingId,
                    "click_type" to clickType,
                    "productCode" to productCode
            )
            LogImpl.getInstance().sendPlatformLog(102, 16, contents)
        } ?: Log.d(TAG, "promotion is null")
    }

    /**
     * 프로모션 닫기 로그
     * @param promotion
     * @param viewIndex
     * @param closeType
     */
    fun sendCloseLog(promotion: PromotionData?, viewIndex: Int, closeType: Int) {
        promotion?.let {
            // Measured from the latest sendShowLog for any promotion, not necessarily this one.
            val remainTime = System.currentTimeMillis() - lastShowTime
            val contents = hashMapOf<String, Any>(
                    "GameCode" to Configuration.getGameCode(),
                    "Location" to it.location,
                    "PopupKey" to it.seq,
                    "today_option" to if (it.useNotShowToday) 1 else 2,
                    "view_order" to viewIndex.plus(1),
                    "contents_type" to it.contentsType,
                    "trackingId" to it.trackingId,
                    "close_type" to closeType,
                    "RemainTime" to remainTime
            )
            LogImpl.getInstance().sendPlatformLog(102, 15, contents)
        } ?: Log.d(TAG, "promotion is null")
    }

    /**
     * 프로모션 팝업 노출시 로그를 전송한다.
     * @param context
     * @param promotion
     * @param viewIndex
     */
    fun sendShowLog(context: Context, promotion: PromotionData?, viewIndex: Int) {
        promotion?.let {
            // Updated only when a promotion is present, before the log is sent.
            lastShowTime = System.currentTimeMillis()
            val contents = hashMapOf<String, Any>(
                    "GameCode" to Configuration.getGameCode(),
                    "Location" to it.location,
                    "PopupKey" to it.seq,
                    "today_option" to if (it.useNotShowToday) 1 else 2,
                    "view_order" to viewIndex.plus(1),
                    "contents_type" to it.contentsType,
                    "trackingId" to it.trackingId
            )
            LogImpl.getInstance().sendPlatformLog(102, 32, contents)
        } ?: Log.d(TAG, "promotion is null")
    }
}
