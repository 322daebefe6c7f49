/*
 * Loads a promotion page for a numeric location and adjusts the web view to the fetched promotion.
 * onLoadUrl checks the location range, then sign-in and skip count, then blocks on a promotion
 * request. It stores the returned list and config, which shouldShowInvisibly and
 * getForcedConfigValue read later, and returns the first promotion's URL. The client and view
 * manager take promotion-specific forms when the controller is a PromotionController, and
 * purchase-result broadcasts go to that controller. The nested classes fix the location.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.promotion.PromotionConfig
import com.zalvovan.uiview.contents.internal.promotion.PromotionController
import com.zalvovan.uiview.contents.internal.promotion.PromotionData
import com.zalvovan.uiview.contents.internal.promotion.PromotionLog
import com.zalvovan.uiview.contents.internal.promotion.PromotionRequester
import com.zalvovan.uiview.contents.internal.promotion.PromotionViewManager
import com.zalvovan.uiview.contents.internal.promotion.PromotionWebViewClient
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.Continuation
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

open class Promotion : LocationContents {
    /**
     * Written only by onLoadUrl, so it stays null until a response arrives, or if the request
     * gives no response.
     */
    internal var promotionList: List<PromotionData>? = null
        private set
    private var promotionConfig: PromotionConfig? = null
    private val baseConfig: WebViewConfig = WebViewConfig()
            .useDim(true)
            .useTitleBar(false)
            .byGMC2StrokeColor()
            .byGMC2Boolean("useDim", DefaultUseDimSetter)
            .byGMC2Boolean("promotionFloatingBackButton", DefaultFloatingBackButtonSetter)

    constructor(location: Int) : super(location)

    override fun createGlobal() = PromotionGlobal

    override fun createDefaultConfig() = baseConfig

    /**
     * The values come from the last stored response config, so both are null before onLoadUrl has
     * stored one.
     */
    override fun getForcedConfigValue(): WebViewConfig = WebViewConfig()
            .strokeColor(promotionConfig?.strokeColor)
            .useDim(promotionConfig?.useDim)

    override fun shouldShowInvisibly(): Boolean {
        promotionList?.let {
            // Example: a list whose first entry has contentsType 0 gives true, and an empty list
            // gives false. A null first entry also gives false.
            return it.isNotEmpty() && it[0]?.contentsType == 0
        }

        return false
    }

    override fun onLoadUrl(context: Context): URLResult {
        // Only 1..1000 is accepted. A location of 0 or 1001 returns result 7, formatted with the
        // location number.
        if (location < 1 || location > 1000) {
            return resultFactory.create(7, format = location.toString()).toUrlResult()
        }

        // Monitoring locations skip the sign-in check.
        if (location !in 801..900) {
            checkSignIn()?.let {
                return it
            }
        }

        if (location == PromotionGlobal.LOCATION_MAIN) {
            // Only the main location checks the skip count; any result it returns ends loading
            // early.
            checkSkipCount(context)?.let {
                return it
            }
        }

        // Blocks until the promotion request has answered.
        val promotionResponse = WebViewUtil.toSync { continuation: Continuation<PromotionResponse> ->
            PromotionRequester.requestPromotion(location, fromDeepLink, object : PromotionRequester.OnResponsePromotionListener {
                // The three listener arguments are packed into one PromotionResponse so the
                // blocked caller receives them as a single value.
                override fun onResponse(result: WebViewResult, list: List<PromotionData>?, config: PromotionConfig?) {
                    continuation.submit(PromotionResponse(result, list, config))
                }
            })
        }

        promotionList = promotionResponse?.promotionList
        promotionConfig = promotionResponse?.config

        // If the synchronous wait yields no response, the result from resultFactory.create(0) is
        // used instead.
        val result = promotionResponse?.result ?: resultFactory.create(0)
        return if (result == WebViewResult.RESULT_OK) {
            // Only the first promotion's URL is loaded. It is null when the list is null or empty,
            // even if the result is OK.
            val url = promotionList?.firstOrNull()?.url
            URLResult(url, null)
        } else {
            URLResult(result)
        }
    }

    override fun createWebViewClient(controller: BaseWebViewController): NMWebViewClient =
            try {
                // If the controller is not a PromotionController, the cast throws and a plain
                // NMWebViewClient is used instead.
                val c = controller as PromotionController
                PromotionWebViewClient(c)
            } catch (e: ClassCastException) {
                e.printStackTrace()
                NMWebViewClient(controller)
            }

    override fun createViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager =
            try {
                PromotionViewManager(controller as PromotionController, config)
            } catch (e: ClassCastException) {
                e.printStackTrace()
                ViewManager(controller, config)
            }

    override fun onActivityOpened(activity: Activity, controller: BaseWebViewController) {
        // With any other controller type, the show log is sent with a null promotion and index 0.
        val c = controller as? PromotionController
        PromotionLog.sendShowLog(activity.applicationContext, c?.currentPromotion, c?.promotionIndex ?: 0)
    }

    override fun onReceivedBroadcast(activity: Activity, action: String, extras: Bundle, controller: WebViewController): Boolean = when (action) {
        ACTION_PURCHASE_RESULT -> {
            // Missing extras come back as null and are passed on unchanged.
            val result = extras.getString("resultCode")
            val message = extras.getString("resultMessage")
            val productCode = extras.getString("productCode")

            (controller as? PromotionController)?.onReceivedPurchaseResult(result, message, productCode)

            // Returning true marks the broadcast as handled; any other action is left to the
            // superclass.
            true
        }
        else -> super.onReceivedBroadcast(activity, action, extras, controller)
    }

    class Main : Promotion(PromotionGlobal.LOCATION_MAIN)

    class Event : Promotion(PromotionGlobal.LOCATION_EVENT)

    class Etc : Promotion(PromotionGlobal.LOCATION_ETC)

    class Monitoring : Promotion(PromotionGlobal.LOCATION_MONITORING)

    private data class PromotionResponse(val result: WebViewResult, val promotionList: List<PromotionData>?, val config: PromotionConfig?)

    companion object {
        internal val CLASS_NAME = Promotion::class.java.name

        const val ACTION_PURCHASE_RESULT: String = "purchaseResult"
    }
}
