/*
 * Sets up the web view for the opinion page. It loads the given URL unchanged and uses the shared
 * OpinionGlobal for its name, code and preferences. It builds an OpinionViewManager that carries
 * the back-button setting. The client it creates checks every URL the page navigates to against
 * resultUrl before the default handling runs.
 */
package com.zalvovan.uiview.gamereview

import android.content.Context
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

/**
 * The game review's opinion page: the consult reply page with the player's values in its query.
 * When the page goes on to its "/result" page the opinion was sent, and the web view closes with
 * result code 1, which GameReview rewards. The title bar's back button follows the page's history
 * (OpinionViewManager), also without a title bar when showBackWithoutTitleBar is set.
 */
internal class OpinionContents(
    private val opinionUrl: String,
    private val showBackWithoutTitleBar: Boolean
) : Contents() {

    /** The reply page without its query, followed by "/result". */
    private val resultUrl = opinionUrl.substringBefore('?') + "/result"

    override fun onLoadUrl(context: Context): URLResult = URLResult(opinionUrl, null)

    override fun createGlobal(): Contents.Global = OpinionGlobal

    override fun createDefaultConfig(): WebViewConfig = WebViewConfig()

    override fun createViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager =
        OpinionViewManager(controller, config, showBackWithoutTitleBar)

    override fun createWebViewClient(controller: BaseWebViewController) = object : NMWebViewClient(controller) {
        override fun handleUrl(view: WebView?, targetUrl: String?): Boolean {
            // A contains match, so the result page with its own query also counts; for an opinion
            // URL a/b?c=d the match is a/b/result. Returning true keeps the web view from loading
            // that page.
            if (targetUrl != null && targetUrl.contains(resultUrl)) {
                Log.i(TAG, "opinion sent")
                closeThisWebView(WebViewResult(1, "Finished review"))
                return true
            }
            return super.handleUrl(view, targetUrl)
        }
    }

    companion object {
        private val TAG = OpinionContents::class.java.name
    }

    internal object OpinionGlobal : Contents.Global() {
        override val contentsName: String = "gamereviewopinion"

        override fun computeContentsCode(): Int = 11

        /**
         * One preference config is made for the object's lifetime, so createPreferenceConfig
         * always returns that same instance.
         */
        private val config = WebViewPreference.Config("ZalvovanS.GameReviewOpinion")

        override fun createPreferenceConfig(): WebViewPreference.Config = config
    }
}
