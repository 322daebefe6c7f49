/*
 * Shows an arbitrary page URL in the web view as generic contents, with CommonWebViewGlobal
 * supplying its type registration. When not opened from a deep link, the do-not-show-today check
 * runs first and its result, if any, replaces the page; otherwise the URL is returned unchanged.
 */
package com.zalvovan.uiview.contents

import android.content.Context
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig

internal class CommonWebView(private val pageUrl: String?) : Contents() {
    override fun onLoadUrl(context: Context): URLResult {
        if (!fromDeepLink) {
            // A null pageUrl is checked as an empty string here but is still handed to URLResult
            // as null.
            val checkPopup: URLResult? = checkDoNotShowToday(context, pageUrl ?: "")

            if (checkPopup != null) {
                return checkPopup

            }
        }

        return URLResult(pageUrl, null)
    }

    override fun createGlobal() : Contents.Global = CommonWebViewGlobal

    override fun createDefaultConfig(): WebViewConfig = webViewConfig

    companion object {
        private val TAG: String = CommonWebView::class.java.name
    }

    private val webViewConfig: WebViewConfig = WebViewConfig()
            .byGMC2StrokeColor()
            .byGMC2Boolean("commonWebViewFloatingBackButton",
                    DefaultFloatingBackButtonSetter)

    /**
     * Given to byGMC2Boolean under commonWebViewFloatingBackButton; when invoked it logs and then
     * applies the value as the floating back button setting.
     */
    private object DefaultFloatingBackButtonSetter : (WebViewConfig, Boolean) -> Unit {
        override fun invoke(webViewConfig: WebViewConfig, value: Boolean) {
            Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
            webViewConfig.useFloatingBackButton(value)
        }
    }
}
