package com.zalvovan.uiview.contents.internal.promotion

import android.net.Uri
import android.webkit.WebView
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

/**
 * The promotion pages' links: each click is logged with its kind, and a purchase link keeps the
 * page's callback name for the purchase result.
 */
internal class PromotionWebViewClient(private val promotionController: PromotionController) : NMWebViewClient(promotionController) {
    // The contents' url is the promotion list; the view is opened with the promotion's own page
    override val pageUrl: String?
        get() = promotionController.currentPromotion?.url

    override fun handleUrl(view: WebView?, targetUrl: String?): Boolean {
        val clickType = when (URLType[targetUrl, promotionController.contentsName]) {
            URLType.SHOW, URLType.OLD_SHOW -> PromotionLog.CLICK_TYPE_SHOW
            URLType.RUN, URLType.OLD_RUN -> PromotionLog.CLICK_TYPE_RUN_GAME
            URLType.PURCHASE, URLType.OLD_WEB_SHOP -> PromotionLog.CLICK_TYPE_PURCHASE
            URLType.OTHER_KIT, URLType.APP_EVENT, URLType.INTENT, URLType.MARKET -> PromotionLog.CLICK_TYPE_DEEPLINK
            else -> null
        }
        if (clickType != null) {
            val uri = Uri.parse(targetUrl)
            if (clickType == PromotionLog.CLICK_TYPE_PURCHASE) {
                promotionController.purchaseCallback = uri.getQueryParameter("callback")
            }
            PromotionLog.sendClickLog(promotionController.currentPromotion, promotionController.promotionIndex, clickType,
                uri.getQueryParameter("productCode") ?: "")
        }
        return super.handleUrl(view, targetUrl)
    }
}
