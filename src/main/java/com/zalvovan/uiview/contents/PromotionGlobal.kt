/*
 * Holds the shared promotion settings and builds Promotion objects from show-path URIs. It creates
 * a PromotionController for Promotion contents and migrates promotion history once the session is
 * initialized. It also turns /purchaseResult deep links into a broadcast that
 * Promotion.onReceivedBroadcast consumes. Skip counts are kept in their own preference config.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import com.zalvovan.Log
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.internal.promotion.PromotionController
import com.zalvovan.uiview.contents.internal.promotion.PromotionHistoryManager
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewPreference

object PromotionGlobal: Contents.Global() {
    private val CLASS_NAME = PromotionGlobal::class.java.name

    override val contentsName: String = "promotion"

    override fun createPreferenceConfig(): WebViewPreference.Config = skipCountConfig

    /**
     * Waiting for gmc2 follows the skip-count flag below.
     */
    override fun shouldWaitForGmc2(): Boolean = skipCountEnabled
    override fun onInitializedSession() {
        super.onInitializedSession()
        PromotionHistoryManager.migrateHistory()
    }
    /**
     * If the contents are not a Promotion, the cast fails and a generic WebViewController is
     * returned instead, which makes Promotion's factory overrides take their fallbacks.
     */
    override fun createWebViewController(activity: Activity, dialog: Dialog, contents: Contents, listener: OnWebViewEventListener, config: WebViewConfig.Value): WebViewController =
            try {
                PromotionController(activity, dialog, contents as Promotion, listener, config)
            } catch (e: ClassCastException) {
                e.printStackTrace()
                WebViewController(activity, dialog, contents, listener, config)
            }

    override fun handleCustomDeepLink(activity: Activity, uri: Uri): Boolean {
        val path = uri.path
        when {
            path == "/purchaseResult" -> {
                // Missing query parameters give null, and those nulls are stored in the bundle
                // unchanged.
                val resultCode = uri.getQueryParameter("resultCode")
                val resultMessage = uri.getQueryParameter("resultMessage")
                val productCode = uri.getQueryParameter("productCode")
                Log.d(CLASS_NAME, "/purchaseResult resultCode: $resultCode, resultMessage: $resultMessage, productCode: $productCode")

                val bundle = Bundle().apply {
                    putString("resultCode", resultCode)
                    putString("resultMessage", resultMessage)
                    putString("productCode", productCode)
                }
                // Broadcast through the application context, so any open Promotion receives it in
                // onReceivedBroadcast.
                WebViewBroadcast.send(activity.applicationContext, Promotion.ACTION_PURCHASE_RESULT, bundle)

                return true
            }
            else -> {
                return super.handleCustomDeepLink(activity, uri)
            }
        }
    }

    override fun createContents(activity: Activity, showPathUri: Uri): Contents? {
        val location = parseLocation(showPathUri)
        var contents: Contents? = null

        // Uses the same 1 to 1000 bounds as Promotion.onLoadUrl; an out-of-range location shows an
        // error and returns null.
        if (location < 1 || location > 1000) {
            showError(activity, location)
        } else {
            contents = Promotion(location)
        }

        return contents
    }

    private val skipCountConfig = WebViewPreference.Config("Promotion", "ZalvovanS.PromotionSkipCount")

    /**
     * The contents code is contentsType, which starts at 9.
     */
    override fun computeContentsCode(): Int = contentsType

    private var contentsType: Int = 9

    private var skipCountEnabled: Boolean = true

    const val LOCATION_MAIN = 1
    const val LOCATION_EVENT = 2
    const val LOCATION_ETC = 3

    const val LOCATION_MONITORING = 801
}
